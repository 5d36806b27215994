/*
 * Keeps one process-wide locale, set by setCurrentLocale, and writes it into an application's
 * resources or a themed context's override configuration. setCurrentLocale must run first for
 * either apply method to use the chosen locale.
 */
package app.common;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import java.util.Locale;

public abstract class LocaleHelper {
  private static Locale currentLocale;

  public static void setCurrentLocale(Locale locale) {
    currentLocale = locale;
    // A null locale is stored, but the JVM default locale stays as it was.
    if (locale != null)
      Locale.setDefault(locale);
  }

  public static void applyToApplication(Application application, Configuration conf) {
    Configuration newConf = new Configuration(conf);
    newConf.locale = currentLocale;
    Resources resources =  application.getBaseContext().getResources();
    resources.updateConfiguration(newConf, resources.getDisplayMetrics());
  }

  public static void applyToContext(ContextThemeWrapper context) {
    if (currentLocale != null) {
      Configuration newConf = new Configuration();
      newConf.setLocale(currentLocale);
      // Android requires this override before the context first loads its resources, so call it
      // early, such as in attachBaseContext.
      context.applyOverrideConfiguration(newConf);
    }
  }
}
