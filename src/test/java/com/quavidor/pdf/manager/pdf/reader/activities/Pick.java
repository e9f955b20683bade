package com.quavidor.pdf.manager.pdf.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.quavidor.pdf.manager.pdf.reader.R;
import com.quavidor.pdf.manager.pdf.reader.TestSupport;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/** Steps the local-tool tests share: the main menu, and picking a file in a list as a user does. */
final class Pick {

    private Pick() {}

    /** Grants the storage permission and taps a tile of the main menu; returns the screen it opens. */
    static <T extends Activity> T fromTile(int tile, Class<T> screen) {
        TestSupport.grantStorage();
        TestSupport.registerBilling();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(tile).performClick();
        return TestSupport.startNext(menu, screen);
    }

    /** Writes a PDF with a page of each size, page n saying "page n". */
    static File pdf(File file, Rectangle... pageSizes) throws Exception {
        file.getParentFile().mkdirs();
        Document document = new Document(pageSizes[0]);
        try (FileOutputStream out = new FileOutputStream(file)) {
            PdfWriter.getInstance(document, out);
            document.open();
            for (int i = 0; i < pageSizes.length; i++) {
                document.setPageSize(pageSizes[i]);
                document.newPage();
                document.add(new Paragraph("page " + (i + 1)));
            }
            document.close();
        }
        return file;
    }

    /** Waits for the list's rows, then returns the index of the row showing name. */
    static int row(final ListView list, String name) throws Exception {
        TestSupport.waitFor(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView filename = adapter.getView(i, null, list).findViewById(R.id.filename);
            if (filename.getText().toString().equals(name)) {
                return i;
            }
        }
        fail(name + " is not listed");
        return -1;
    }

    /** The row view (as the list draws it) showing name. */
    static View rowView(ListView list, String name) throws Exception {
        int index = row(list, name);
        return list.getAdapter().getView(index, null, list);
    }

    /** Taps the tool screen's "+", then the file's row in the picker; returns the screen it opens. */
    static <T extends Activity> T viaPicker(Activity tool, String name, Class<T> next) throws Exception {
        tool.findViewById(R.id.plus_tv).performClick();
        FileExploreSingleActivity picker = TestSupport.startNext(tool, FileExploreSingleActivity.class);
        rowView(picker.findViewById(R.id.list_view), name).findViewById(R.id.row_file_rl).performClick();
        return TestSupport.startNext(picker, next);
    }

    /** Checks that the PDF has exactly these pages, by their text. */
    static void assertPages(File pdf, String... texts) throws Exception {
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        assertEquals(texts.length, reader.getNumberOfPages());
        reader.close();
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], TestSupport.pageText(pdf, i + 1).trim());
        }
    }
}
