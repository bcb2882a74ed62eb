/*
 * Checks English and German stems, that the empty string comes back unchanged, and that codes
 * without a Snowball language give null.
 */
package io.quamerio.nlp.stemmer;

import org.junit.Assert;
import org.junit.Test;

public class SnowballStemmerRegistryTest {

    @Test
    public void testStemming() {
        StemmerRegistry registry = new SnowballStemmerRegistry();
        StemmerModel english = registry.getStemmerModel("en");
        Assert.assertEquals("run", english.stemToken("running"));
        Assert.assertEquals("cat", english.stemToken("cats"));
        Assert.assertEquals("", english.stemToken(""));
        Assert.assertEquals("haus", registry.getStemmerModel("de").stemToken("häuser"));
        Assert.assertNull(registry.getStemmerModel("xx"));
        // "porter" is no language code, so its display name is itself and the registry returns
        // null before it compares algorithm names.
        Assert.assertNull(registry.getStemmerModel("porter"));
    }

}
