/*
 * Lets the gallery pager handle images and videos through one type.
 */
package com.alsanix.android.data;

/**
 * An image or video shown in the image gallery pager.
 */
public interface MYTPagerImage
{
    boolean isVideo();
}
