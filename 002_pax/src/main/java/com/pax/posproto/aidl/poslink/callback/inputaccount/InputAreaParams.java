/*
 * Mutable holder for the input area's geometry and styling, filled through setters and read by
 * RequestPacker.packInputAreaJson. That method writes all twelve int fields into the JSON, so any
 * left unset go out as 0. strokeColor and leftImg are added only when non-null.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount;

/**
 * Size, place and look of the input area (the secure field) the payment app shows over its screen;
 * sizes in pixels.
 */
public class InputAreaParams {
    private int height;
    private int width;
    /**
     * Horizontal position, 0 when never set, since packing always writes it.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Height of the leftImg picture; it is sent even when leftImg is null.
     */
    private int imgHeight;
    private int imgWidth;
    /**
     * The four paddings are independent, so setting one leaves the others at 0.
     */
    private int paddingTop;
    private int paddingBottom;
    private int paddingLeft;
    private int paddingRight;
    /**
     * Border width, packed as is with no check against cornerRadius or the sizes.
     */
    private int strokeWidth;
    private int cornerRadius;
    /**
     * A null colour leaves the "strokeColor" key out of the packed JSON altogether.
     */
    private String strokeColor;
    /**
     * Raw image bytes, packed as Base64 only when non-null.
     */
    private byte[] leftImg;

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public byte[] getLeftImg() {
        return leftImg;
    }

    /**
     * Stores the caller's array itself, so changing it before packing changes what is sent.
     */
    public void setLeftImg(byte[] leftImg) {
        this.leftImg = leftImg;
    }
}
