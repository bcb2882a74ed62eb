/*
 * Declares a lookup that supplies the stemming model chosen by a language identifier string.
 */
package io.quamerio.nlp.stemmer;

public interface StemmerRegistry {

    StemmerModel getStemmerModel(String lang);

}
