package ru.pribenia.offroadnavigator;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives an activity its resources in the language chosen in the settings.
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    /**
     * An empty or null language leaves the device's locale.
     */
    public static ContextWrapper wrap(Context context, String language) {
        if (language != null && !language.isEmpty()) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        }
        return new MyContextWrapper(context);
    }
}
