/*
 * Holds one track's title, artist, small and large image URLs and time string; the constructor
 * takes them in that order.
 */
package com.melnetor.mc0bd0316a;

public class Song {
    String title, artist, time;
    String imageUrl, bigImageUrl;

    Song(String title, String artist, String imageUrl, String bigImgUrl, String time) {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImgUrl;
    }
}
