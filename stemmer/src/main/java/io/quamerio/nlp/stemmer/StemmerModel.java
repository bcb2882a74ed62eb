/*
 * Declares a single-method contract that maps one input word to its stemmed string.
 */
package io.quamerio.nlp.stemmer;

public interface StemmerModel {

    String stemToken(String word);

}
