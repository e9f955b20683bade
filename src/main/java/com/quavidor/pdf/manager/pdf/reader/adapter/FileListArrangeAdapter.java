package com.quavidor.pdf.manager.pdf.reader.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.model.FilesModel;
import com.quavidor.pdf.manager.pdf.reader.utility.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter for a list of files that the user can reorder by dragging a handle or remove by swiping.
 */
public class FileListArrangeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeAndDragHelper.ActionCompletionContract{

    private List<FilesModel> filesModelList;
    private ItemTouchHelper touchHelper;


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_file_arrange_item,parent,false);
        return new FilesViewHolder(view);
    }

    /**
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FilesViewHolder filesViewHolder=(FilesViewHolder)holder;
        filesViewHolder.filenameTV.setText(filesModelList.get(position).getFileName());
        filesViewHolder.size.setText((Utility.getFileSize(new File(filesModelList.get(position).getFilePath()))));

        // Files modified today or yesterday show a day word and time, e.g. "Today,  09:30". The
        // pattern's leading space gives two spaces after the comma. Older files show the full date
        // and time.
        SimpleDateFormat dateFormat =new SimpleDateFormat("dd,MMM yyyy HH:mm");
        SimpleDateFormat dateYesTodFormat =new SimpleDateFormat("dd/MMM/yyyy");

        Date fileLastModifiedDate = new Date(new File(filesModelList.get(position).getFilePath()).lastModified());
        String todayStr=dateYesTodFormat.format(new Date());

        Date yesterday =new Date();
        Calendar calendar =Calendar.getInstance();
        calendar.setTime(yesterday);
        // Calendar arithmetic rolls back across month and year ends, so the first day of a month
        // still finds yesterday.
        calendar.add(Calendar.DATE, -1);
        String yesterdayStr=dateYesTodFormat.format(calendar.getTime());

        String strLastModifiedDate=dateYesTodFormat.format(fileLastModifiedDate);
        String modifiedDate;
        // Comparing "dd/MMM/yyyy" strings matches on calendar day only, in the default time zone
        // and locale.
        if(todayStr.equalsIgnoreCase(strLastModifiedDate)){
            SimpleDateFormat timeFormat=new SimpleDateFormat(" HH:mm");
            modifiedDate="Today, "+timeFormat.format(fileLastModifiedDate);

        }else if(yesterdayStr.equalsIgnoreCase(strLastModifiedDate)){
            SimpleDateFormat timeFormat=new SimpleDateFormat(" HH:mm");
            modifiedDate="Yesterday, "+timeFormat.format(fileLastModifiedDate);
        }else {
            modifiedDate=dateFormat.format(fileLastModifiedDate);
        }

        filesViewHolder.modified.setText(modifiedDate);

        // Touching the handle starts a drag at once, with no long press. Returning false leaves
        // the event to other handlers. touchHelper must be set before any touch.
        filesViewHolder.reorderView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(holder);
                }
                return false;
            }
        });
    }

    /**
     * Return the view type of the item at <code>position</code> for the purposes
     * of view recycling.
     * <p>
     * <p>The default implementation of this method returns 0, making the assumption of
     * a single view type for the adapter. Unlike ListView adapters, types need not
     * be contiguous. Consider using id resources to uniquely identify item view types.
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     * <code>position</code>. Type codes need not be contiguous.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        // A list that was never set counts as empty.
        return filesModelList ==null ? 0: filesModelList.size();
    }

    public class FilesViewHolder extends RecyclerView.ViewHolder {
        TextView filenameTV;
        TextView size;
        TextView modified;
        ImageView reorderView;
        FilesViewHolder(View view) {
            super(view);
            filenameTV =view.findViewById(R.id.filename);
            size=view.findViewById(R.id.filesize);
            modified=view.findViewById(R.id.modified);
            reorderView=view.findViewById(R.id.imageview_reorder);
        }
    }

    /**
     * The list is kept by reference, so moves and swipes change the caller's list too.
     */
    public void setList(List<FilesModel> filesModelList){
        this.filesModelList =filesModelList;
        notifyDataSetChanged();
    }


    // Swipe and drag Helper Contract Implementation Override ...
    @Override
    public void onViewMoved(int oldPosition, int newPosition) {
        // The moved entry is replaced at its new position by a FilesModel built from it. Removing
        // before adding keeps newPosition valid for the shortened list.
        FilesModel movedFile = filesModelList.get(oldPosition);
        FilesModel movedCopy = new FilesModel(movedFile);
        filesModelList.remove(oldPosition);
        filesModelList.add(newPosition,movedCopy);
        notifyItemMoved(oldPosition, newPosition);
    }

    @Override
    public void onViewSwiped(int position) {
        // Swiping removes only the list entry. The file on disk is not touched here.
        filesModelList.remove(position);
        notifyItemRemoved(position);
    }

   public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }


}
