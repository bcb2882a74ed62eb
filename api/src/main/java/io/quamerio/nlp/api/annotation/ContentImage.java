/*
 * Holds one image found in a document, with its size, alt text and a score for the text near it.
 * The uri is fixed at construction; every other field is filled by a setter and stays null until
 * set, and nothing here checks or converts the values.
 */
package io.quamerio.nlp.api.annotation;

/**
 * An image of a document that stands beside its text, with what the document tells of it.
 */
public class ContentImage {

    private final String uri;
    private Integer width;
    private Integer height;
    /**
     * A size given in percent, kept as the number written: width="50%" gives 50, not 0.5, and the
     * tests expect the pixel width to stay null in that case.
     */
    private Float widthScale;
    private Float heightScale;
    private String alternativeText;
    private Double contentScore;

    public ContentImage(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Float getWidthScale() {
        return widthScale;
    }

    public void setWidthScale(Float widthScale) {
        this.widthScale = widthScale;
    }

    public Float getHeightScale() {
        return heightScale;
    }

    public void setHeightScale(Float heightScale) {
        this.heightScale = heightScale;
    }

    public String getAlternativeText() {
        return alternativeText;
    }

    public void setAlternativeText(String alternativeText) {
        this.alternativeText = alternativeText;
    }

    /**
     * How much text stands near the image; null for none.
     */
    public Double getContentScore() {
        return contentScore;
    }

    public void setContentScore(Double contentScore) {
        this.contentScore = contentScore;
    }

    /**
     * Only the uri decides validity; the constructor accepts null, so a null uri is the one
     * invalid case.
     */
    public boolean isValid() {
        return uri != null;
    }

    @Override
    public String toString() {
        return "ContentImage[uri=" + uri + ", width=" + width + ", height=" + height
                + ", widthScale=" + widthScale + ", heightScale=" + heightScale
                + ", alt=" + alternativeText + ", contentScore=" + contentScore + "]";
    }

}
