/*
 * Picks UuidManager's store: plain, or one filling in missing ids on read.
 */
package jp.co.obraria.appli.android.kb.lib;

public enum StorageMode {
    SIMPLE,
    REPAIRABLE
}
