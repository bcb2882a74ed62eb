/*
 * Collects the images in an HTML SAX stream that sit near real text, and scores them by how much
 * text surrounds them, while passing every event on to a wrapped handler. During the parse,
 * startElement numbers the countable block elements (paragraphs, headings, list items, table rows
 * and images) and buffers each valid image with its element index. Meanwhile characters adds the
 * length of non-blank text to a counter for the current index. Text inside style, script, head and
 * similar elements is skipped through a depth counter. In endDocument each buffered image is
 * scored from the text counts within three indexes on either side, and only images with a positive
 * score are kept. Image URLs are resolved against the document URL, or against the base set by a
 * BASE tag seen earlier in the stream.
 */
package io.quamerio.nlp.tika.handler;

import io.quamerio.nlp.api.annotation.ContentImage;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.tika.sax.ContentHandlerDecorator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ImageHandler extends ContentHandlerDecorator {

    /**
     * Half-width of the window of element indexes whose text counts toward an image's score; it
     * also sets the step by which the weight falls with distance.
     */
    private static final int MAX_ELEMENT_COUNT = 3; 
    private static final Logger log = LoggerFactory.getLogger(ImageHandler.class);
    /**
     * Images kept by endDocument; the list is created in startDocument, so the getters need a
     * parse that has started and ended.
     */
    private List<Image> contentImages = null;
    /**
     * Every valid image seen during the parse, in document order, waiting to be scored in
     * endDocument.
     */
    private List<Image> imgBuffer = null;
    /**
     * Depth of nested ignorable elements; while it is above zero, text is not counted and elements
     * other than BASE are neither numbered nor read as images.
     */
    int inIgnorableElement = 0;
    /**
     * True only between the beforeStart and afterStart callbacks of a countable element, which is
     * how startElement knows to advance the index.
     */
    boolean countableElement = false;
    /**
     * Running index of countable elements, shared by the buffered images and the text counts so
     * that endDocument can match them by number.
     */
    int elementIdx = 0;
    /**
     * Each value is a one-element array, so a count can be increased in place without putting the
     * map entry again.
     */
    private Map<Integer,int[]> contentMap = null; //current element count to number of chars
    boolean inHighlight = false;
    /**
     * Absolute URI used to resolve relative image sources; when neither the document URL nor a
     * BASE tag supplied one, it is null and only absolute sources are accepted.
     */
    private URI base;
    /**
     * Set right after an IMG so that the first non-blank text that follows moves to a new index
     * instead of being counted at the image's own index.
     */
    private boolean afterImage;

    /**
     * A null handler is replaced by a DefaultHandler, so events are simply dropped once this class
     * has read them; a docUrl that is not a valid URL leaves base null rather than failing.
     */
    public ImageHandler(String docUrl, ContentHandler handler) {
        super(handler == null ? new DefaultHandler() : handler);
        log.debug(" init {} with base {}",this.getClass().getSimpleName(),docUrl);
        if(docUrl != null){
            try {
                this.base = new URL(docUrl).toURI();
            } catch (MalformedURLException | URISyntaxException e) {
                log.warn("Unable to parse URL from parsed documentId '"+docUrl+"'. Relative Links will not get processed");
                this.base = null;
            }
        } else {
            this.base = null;
        }
    }
    
    /**
     * Creates the per-parse collections and clears the depth and flags, so the getters only work
     * once a parse has started.
     */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        contentMap = new HashMap<>();
        contentImages = new ArrayList<>();
        imgBuffer = new ArrayList<>();
        countableElement = false;
        inIgnorableElement = 0;
        inHighlight = false;
    }
    
    /**
     * Order matters: beforeStart runs first, so an ignorable element already counts itself (the
     * start of HEAD is skipped) and a countable element sets the flag read below; afterStart runs
     * in finally so the flag is cleared even when an exception escapes.
     */
    @Override
    public void startElement(String namespace, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespace, localName, qName, atts);
        TagAction ta = getTagAction(localName);
        if(ta != null){
            ta.beforeStart(this, localName);
        }
        try {
            // A BASE is read even inside the ignorable HEAD, where it belongs.
            if(inIgnorableElement == 0 || "BASE".equalsIgnoreCase(localName)){
                // For an IMG this advances the index and afterImage is then set again below, so
                // each image gets an index of its own, one past the preceding paragraph or
                // heading.
                if(countableElement){
                    elementIdx++;
                    afterImage = false;
                    log.trace("++ {}@idx:{}",localName,elementIdx);
                } else {
                    log.trace("-- {}@idx:{}",localName,elementIdx);
                }
                if("IMG".equalsIgnoreCase(localName)){
                    afterImage = true;
                    String srcStr = atts.getValue("src");
                    if(StringUtils.isNotBlank(srcStr)){
                        try {
                            final String imgSrc;
                            // Without a base the source must be an absolute URL, otherwise the
                            // MalformedURLException below drops the image; with a base, relative
                            // sources are resolved by the URL constructor.
                            if(base == null){
                                imgSrc = new URL(srcStr).toString();
                            } else {
                                URL imgUrl = new URL(new URL(base.toASCIIString()), srcStr);
                                imgSrc = imgUrl.toString();
                            }
                            log.trace(" - link: {} (base:{}, href:{})", srcStr, base, srcStr);
                            if (imgSrc != null) {
                                Image img = new Image(elementIdx, imgSrc, atts.getValue("width"), atts.getValue("height"), atts.getValue("alt"));
                                // Only images whose ContentImage reports itself valid are
                                // buffered; the rest never reach scoring.
                                if(img.getContentImage().isValid()){
                                    log.trace(" start {}@idx:{} - {}", localName, elementIdx, img);
                                    imgBuffer.add(img);
                                }
                            }
                        } catch (MalformedURLException e) {
                            log.debug(" - malformed url with src='{}' and base='{}'): {}",
                                    srcStr, base, e.getMessage());
                        }
                    }
                } else if ("BASE".equalsIgnoreCase(localName)) {
                    String href = atts.getValue("href");
                    if (StringUtils.isNotBlank(href)) {
                        try {
                            // A first BASE href must be absolute; a later one is resolved against
                            // the current base, so relative BASE tags build on each other.
                            this.base = this.base == null ? new URL(href).toURI()
                                    : new URL(this.base.toURL(), href).toURI();
                            log.debug("baseURI updated with <base> tag to {}", base);
                        } catch (MalformedURLException e) {
                            log.debug(" - malformed url in <base href='{}'>: {}", href, e.getMessage());
                        } catch (URISyntaxException e) {
                            log.debug(" - invalid URI syntax for baseURL/URI: {}", e.getMessage());
                        }
                    }
                }
            }
        } finally {
            if(ta != null){
                ta.afterStart(this, localName);
            }
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The end callbacks run back to back; for ignorable elements afterEnd lowers the depth, so
        // text after the closing tag is counted again.
        super.endElement(uri, localName, qName);
        TagAction ta = getTagAction(localName);
        if(ta != null){
            ta.beforeEnd(this, localName);
        }
        if(ta != null){
            ta.afterEnd(this, localName);
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if(length == 0){
            return;
        }
        // Whitespace-only chunks and text inside ignorable elements are not counted, so indentation
        // between tags or a page title never makes an image look like it has nearby content.
        boolean justWhitespace = true;
        int end = start + length;
        for (int i = start; i < end; i++) {
            if (!Character.isWhitespace(ch[i])) {
                justWhitespace = false;
                break;
            }
        }
        // A chunk with any non-blank character counts with its full length, spaces included; for
        // example "  Hello " adds 8.
        if(!justWhitespace && inIgnorableElement == 0){
            // The first text after an image opens a new index, so it scores as a direct neighbour
            // of the image rather than at the image's own index.
            if(afterImage){
                elementIdx++;
                afterImage = false;
            }
            if(log.isTraceEnabled()){
                log.trace("content[idx:{}, len:{}] - {}",elementIdx,length,
                        new String(ch,start,Math.min(length,60)));
            }
            // A counter is created on first use for each index, and several chunks at the same
            // index add up.
            int contentSize[] = contentMap.get(elementIdx);
            if(contentSize == null){
                contentSize = new int[]{0};
                contentMap.put(elementIdx, contentSize);
            }
            contentSize[0]+= length;
        }
    }
    
    @Override
    public void endDocument() throws SAXException {
        // Scoring waits until the end because text up to three indexes after an image is only
        // known once the whole stream has been read.
        super.endDocument();
        log.debug("> filter Content Images");
        for(Image img : imgBuffer){
            log.debug("  {}: {}", img.idx, img);
            final float distanceFact = 1f/MAX_ELEMENT_COUNT;
            // The window runs from idx-3 to idx+3, clamped at 0; indexes without text are absent
            // from the map and add nothing.
            int minIdx = Math.max(0, img.idx-MAX_ELEMENT_COUNT);
            int maxIdx = img.idx + MAX_ELEMENT_COUNT;
            float contentScore = 0;
            for(int idx = minIdx; idx <= maxIdx; idx++){
                int contentSize[] = contentMap.get(idx);
                if(contentSize != null){
                    //compute the content score of this img
                    int distance = Math.max(0, Math.abs(idx - img.idx)-1); //distance in elements to a content elem [0..]
                    // The image's own index and both direct neighbours weigh 1, indexes two away
                    // weigh 2/3 and three away 1/3; e.g. an image at idx 5 with 120 chars at idx 4
                    // and 60 chars at idx 7 scores 120*1 + 60*(2/3) = 160.
                    float factor = 1f-distance * distanceFact;
                    log.trace("   - idx:{}, factor: {}, size: {}",idx,factor,contentSize[0]);
                    contentScore += contentSize[0] * factor;
                }
            }
            // The raw score is normalised inside Image before the filter below; a score of 0 is
            // stored as null.
            img.setRawContentScore(contentScore);
            if(contentScore > 0){
                log.debug("    ... add content Image (contentScore: {}): {}", contentScore, img);
                contentImages.add(img);
            } else {
                log.debug("    ... not a content Image: {}",img);
            }
        }
        if(log.isDebugEnabled()){
            log.debug("{} ContentImages:",contentImages.size());
            for(Image img : contentImages){
                log.debug(" - idx:{} img:{}",img.idx, img.getContentImage().getUri());
            }
        }
    }
    
    /**
     * Call backs for sax events used to track the current content elements.<p>
     * {@link #beforeStart} and {@link #afterStart} are called with the start element after
     * {@link #startElement(String, String, String, Attributes)} was called on the wrapped
     * {@link ContentHandler}.<p>
     * {@link #beforeEnd} and {@link #afterEnd} are called with the end element after
     * {@link #endElement(String, String, String)} was called on the wrapped
     * {@link ContentHandler}.
     */
    private static abstract class TagAction {
        /**
         * The default bodies do nothing, so each action overrides only the callbacks it needs.
         */
        void beforeStart(ImageHandler instance,String localName){};
        void afterStart(ImageHandler instance,String localName){};
        void beforeEnd(ImageHandler instance,String localName){};
        void afterEnd(ImageHandler instance,String localName){};
    }
    
    /**
     * Adds a depth (how deep the parsed document is within an ignorable element) before the
     * start of such an element and subtracts the depth after the end
     */
    private static final TagAction TA_IGNORABLE_ELEMENT = new TagAction() {
        @Override
        void beforeStart(ImageHandler instance, String localName) {
            // Counted per start tag, so nested ignorable elements such as a SCRIPT inside HEAD
            // keep the depth above zero until the outer element closes.
            instance.inIgnorableElement++;
        }
        @Override
        void afterEnd(ImageHandler instance, String localName) {
            instance.inIgnorableElement--;
        }
    };
    /**
     * Sets a flag before the start of a countable element so that the element index
     * is incremented for this element
     */
    private static final TagAction TA_COUNTABLE_ELEMENT = new TagAction() {
        @Override
        void beforeStart(ImageHandler instance, String localName) {
            instance.countableElement = true;
        }
        @Override
        void afterStart(ImageHandler instance, String localName) {
            instance.countableElement = false;
        }
    };
    /**
     * The lookup is case-insensitive because names are upper-cased with Locale.ROOT, whose result
     * does not depend on the default locale.
     */
    private static TagAction getTagAction(String localName){
        return TAG_ACTIONS.get(localName.toUpperCase(Locale.ROOT));
    }
    /**
     * A list of the tag actions to apply 
     */
    private static Map<String,TagAction> TAG_ACTIONS = new HashMap<>();
    static {
        //ignorable elements (track element depth)
        TAG_ACTIONS.put("STYLE", TA_IGNORABLE_ELEMENT);
        TAG_ACTIONS.put("SCRIPT", TA_IGNORABLE_ELEMENT);
        TAG_ACTIONS.put("OPTION", TA_IGNORABLE_ELEMENT); //ignore drop down menus
        TAG_ACTIONS.put("EMBED", TA_IGNORABLE_ELEMENT);
        TAG_ACTIONS.put("APPLET", TA_IGNORABLE_ELEMENT);
        TAG_ACTIONS.put("LINK", TA_IGNORABLE_ELEMENT); //LINK within a HEAD element
        TAG_ACTIONS.put("HEAD", TA_IGNORABLE_ELEMENT);
        //countable elements
        TAG_ACTIONS.put("IMG", TA_COUNTABLE_ELEMENT);
        TAG_ACTIONS.put("P", TA_COUNTABLE_ELEMENT);
        TAG_ACTIONS.put("H1", TA_COUNTABLE_ELEMENT);
        TAG_ACTIONS.put("H2", TA_COUNTABLE_ELEMENT);
        TAG_ACTIONS.put("H3", TA_COUNTABLE_ELEMENT);
        TAG_ACTIONS.put("H4", TA_COUNTABLE_ELEMENT);
        TAG_ACTIONS.put("H5", TA_COUNTABLE_ELEMENT);
        TAG_ACTIONS.put("H6", TA_COUNTABLE_ELEMENT);
        TAG_ACTIONS.put("LI", TA_COUNTABLE_ELEMENT); //list elements
        TAG_ACTIONS.put("TR", TA_COUNTABLE_ELEMENT); //table rows
    }
    
    /**
     * Builds a new list on each call from the images kept by endDocument, in document order.
     */
    public List<ContentImage> getContentImages(){
        List<ContentImage> ci = new ArrayList<ContentImage>(contentImages.size());
        for(Image i : contentImages){
            ci.add(i.getContentImage());
        }
        return ci;
    }
    
    /**
     * Pairs a ContentImage with the element index where it was found and an area taken from its
     * parsed width and height.
     */
    public static class Image {
        
        
        private static final int NORM_AREA = 100*100; //should be a 100px x 100px img
        private static final int NORM_SENTENCE_CHARS = 75;
        private static final int DEFAULT_AREA = 100*100; //width=height=100px

        /**
         * Element index of the IMG, compared with the text indexes in endDocument.
         */
        private final int idx;
        private final ContentImage contentImg;
        /**
         * Width times height in pixels, or -1 when either is unknown.
         */
        private final int area;
        private final String height;
        private final String width;

        public Image(int idx, String src, String w, String h, String alt) {
            this.idx = idx;
            this.contentImg = new ContentImage(src);
            
            //width and height
            width = nullTrim(w);
            // A value containing '%' is stored as a scale and any other value as a pixel size;
            // parse reads only the leading number, so "120px" gives 120 and "12.5" gives 12 after
            // intValue, while text with no leading number leaves the value null.
            if(width != null && width.indexOf('%') >= 0){
                Number scale;
                try {
                    // Percent values are parsed with Locale.US, and parsing stops at '%',
                    // so "50%" gives 50 as a scale.
                    scale = NumberFormat.getInstance(Locale.US).parse(width);
                } catch (ParseException e) {
                    log.debug("Unable to parsed Number from Image width '{}'",width);
                    scale = null;
                }
                contentImg.setWidthScale(scale == null ? null : scale.floatValue());
            } else if(width != null){
                Number size;
                try {
                    size = NumberFormat.getInstance(Locale.US).parse(width);
                } catch (ParseException e) {
                    log.debug("Unable to parsed Number from Image width '{}'",width);
                    size = null;
                }
                contentImg.setWidth(size == null ? null : size.intValue());
            }
            // Height follows the same rules as width.
            height = nullTrim(h);
            if(height != null && height.indexOf('%') >= 0){
                Number scale;
                try {
                    scale = NumberFormat.getInstance(Locale.US).parse(height);
                } catch (ParseException e) {
                    log.debug("Unable to parsed Number from Image height '{}'",height);
                    scale = null;
                }
                contentImg.setHeightScale(scale == null ? null : scale.floatValue());
            } else if(height != null){
                Number size;
                try {
                    size = NumberFormat.getInstance(Locale.US).parse(height);
                } catch (ParseException e) {
                    log.debug("Unable to parsed Number from Image height '{}'",height);
                    size = null;
                }
                contentImg.setHeight(size == null ? null : size.intValue());
            }
            //alternative text
            contentImg.setAlternativeText(nullTrim(alt));
            //compute area (-1 if unknown)
            if(contentImg.getHeight() != null && contentImg.getWidth() != null){
                this.area = contentImg.getHeight() * contentImg.getWidth();
            } else {
                this.area = -1;
            }
        }
        
        public ContentImage getContentImage(){
            return contentImg;
        }
        
        /**
         * Turns null, empty and whitespace-only strings into null; any other string is returned
         * trimmed.
         */
        private static String nullTrim(String s){
            if(s == null){
                return null;
            }
            s = s.trim();
            if(s.length() == 0){
                return null;
            } else {
                return s;
            }
        }
        
        /**
         * Maps the weighted character count onto a log scale measured in sentences of 75
         * characters; e.g. 160 gives log1p(160/75) = ln(3.133) ≈ 1.14, and 75 gives ln 2 ≈ 0.69.
         */
        private void setRawContentScore(float score){
            if(score <= 0){
                contentImg.setContentScore(null);
            } else {
                //do logarithmic normalisation
                contentImg.setContentScore(Math.log1p(score/NORM_SENTENCE_CHARS));
            }
        }
        
        public int getArea(){
            return area;
        }
        
        @Override
        public String toString() {
            return contentImg.getUri()+"\twidth="+width+"\theight="+height+
                    "\talt="+contentImg.getAlternativeText()+"\tarea="+area;
        }
    }
    
    /**
     * True when at least one image received a positive score in endDocument.
     */
    public boolean hasContentImages(){
        return !contentImages.isEmpty();
    }
    
}
