package com.lanravex.misc;

import com.google.common.collect.ImmutableMap;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.models.LBTranslation;

import java.util.List;
import java.util.Map;

/**
 * Translations utils
 */
public class TranslationUtils {

  /**
   * The map between two letter locale and 4 letter locale tag.
   */
  final static Map<String, String> localeMap = ImmutableMap.<String, String>builder()
      .put("en", "en_US")
      .put("fr", "fr_FR")
      .put("es", "es_ES")
      .put("it", "it_IT")
      .put("de", "de_DE")
      .put("zh", "zh_CN")
      .build();

  /**
   * Searches for a traanslation by name.
   * @param translations all the translations.
   * @param name the translation id
   * @return the first matching translation, or null
   */
  static LBTranslation findTranslation(List<LBTranslation> translations,
      final String name) {
    return com.google.common.collect.FluentIterable.from(translations)
        .filter(new com.google.common.base.Predicate<LBTranslation>() {
          @Override public boolean apply(LBTranslation translation) {
            // name must not be null; translations whose name is null never match.
            return name.equals(translation.name);
          }
        })
        .first()
        .orNull();
  }

  /**
   * Gets the translation. this will try to find the best translation based on the
   * the locale of the device.
   * @param translations all the translations.
   * @param name the name to lookup.
   * @return the translation
   */
  public static String getTranslation(List<LBTranslation> translations,
      final String name) {
    String res = null;

    LBTranslation translation = findTranslation(translations, name);
    if (translation != null && translation.translations != null) {
      String localeTag = Utils.getLocaleTag();
      // Lookup order for a device tag "fr_CA": "fr_CA", then "fr", then "fr_FR" from localeMap,
      // then "en_US".
      res = translation.translations.get(localeTag);
      if (res == null) {

        // A tag without "_" leaves the whole tag in locales[0].
        String locales[] = localeTag.split("_");
        res = translation.translations.get(locales[0]);
        if (res == null) {
          for (Map.Entry<String, String> entry : localeMap.entrySet()) {
            if (entry.getKey().equals(locales[0])) {
              res = translation.translations.get(entry.getValue());
              if (res != null) return res;
            }
          }
          res = translation.translations.get("en_US");
        }
      }
    }

    return res;
  }
}
