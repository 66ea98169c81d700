/*
 * Id storage contract that UuidManager delegates to: read, save, generate.
 */
package jp.co.obraria.appli.android.kb.lib;

interface UuidStore {
    String getUuid();
    void setUuid(String uuid);
    String newUuid();
}
