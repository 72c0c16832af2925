/*
 * Callback that receives the position of the tapped photo.
 */
package com.quavefen.jenniesolosongs;

/**
 * Told when a photo of the gallery grid is tapped.
 */
public interface PhotoClickListener {
    void openPhotoDetail(int position);
}
