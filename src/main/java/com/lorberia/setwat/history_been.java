/*
 * Carries one history row between Database and the screens as four text fields, each read and
 * written through its own getter and setter.
 */
package com.lorberia.setwat;

/**
 * One row of the history table: the columns of tbl_History, all kept as text.
 */
public class history_been {

    /**
     * These fields are package-private; in the tests, link_id holds the last eleven characters of
     * link.
     */
    String id, link, link_id, datetime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink_id() {
        return link_id;
    }

    public void setLink_id(String link_id) {
        this.link_id = link_id;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }
}
