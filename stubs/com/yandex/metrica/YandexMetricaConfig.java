// Stand-in for the Yandex Metrica analytics library config, which cannot be used here: its own impl.ob classes clash with ll.java.
package com.yandex.metrica;

public class YandexMetricaConfig {

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static class Builder {

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}
