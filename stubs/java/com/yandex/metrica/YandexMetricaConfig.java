// Stand-in for Yandex AppMetrica (legacy com.yandex.metrica API, not served here): a value object
// holding the API key.
package com.yandex.metrica;

public class YandexMetricaConfig {

    private final String apiKey;

    private YandexMetricaConfig(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        private final String apiKey;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(apiKey);
        }
    }
}
