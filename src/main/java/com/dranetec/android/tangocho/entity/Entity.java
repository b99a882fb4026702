package com.dranetec.android.tangocho.entity;

/**
 * DB entities.
 */
public interface Entity {
}
