/*
 * Serializable holder for one genre entry; DBHelper fills only kind_id and kind_name from
 * t_genre_info.
 */
package com.talrolio.mobo.android.nil.online.data;

import java.io.Serializable;

public class MediaKindInfo implements Serializable{
    private static final long serialVersionUID = 1L;
    public int kind_id;
    public String kind_name;
    public String image_url;
    public int totalPage;
}
