/*
 * The kinds of media a task can hold: a picture or a video.
 */
package com.bravitec.savetools.model;

public enum FileType {
    PIC,
    VIDEO
}
