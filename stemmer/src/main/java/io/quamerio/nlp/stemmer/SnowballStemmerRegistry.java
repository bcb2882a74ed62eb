package io.quamerio.nlp.stemmer;

import java.util.Locale;

import opennlp.tools.stemmer.snowball.SnowballStemmer;
import opennlp.tools.stemmer.snowball.SnowballStemmer.ALGORITHM;

/**
 * Hands the stemming to OpenNLP's Snowball stemmers, one for each language Snowball has an
 * algorithm for.
 */
public class SnowballStemmerRegistry implements StemmerRegistry {

    /**
     * Takes a language code such as "en" or "de"; null where Snowball has no algorithm for it.
     */
    @Override
    public StemmerModel getStemmerModel(String lang) {
        String language = new Locale(lang).getDisplayLanguage(Locale.ENGLISH);
        // an unknown code is displayed as itself
        if (language.equalsIgnoreCase(lang)) {
            return null;
        }
        for (ALGORITHM algorithm : ALGORITHM.values()) {
            if (algorithm.name().equalsIgnoreCase(language)) {
                // a Snowball stemmer keeps state, so each model has its own
                SnowballStemmer stemmer = new SnowballStemmer(algorithm);
                return word -> word == null || word.isEmpty() ? word : stemmer.stem(word).toString();
            }
        }
        return null;
    }

}
