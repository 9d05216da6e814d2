/*
 * Serializable record of one movie entry, partly filled from database rows by DBHelper, with
 * source preset to "" and the episode and play counters preset to 0.
 */
package com.talrolio.mobo.android.nil.online.data;

import java.io.Serializable;

public class MovieInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	public String chs_name;
	public String en_name;
	public String release_date;
	public String genre_name;
	public String poster_url;
	public String country_name;
	public String source = "";
	public String duration;
	public String story;
	public String thumb_path;
	public int video_id;
	public int movie_id;
	public int rating;
	public String imdb_id;
	public String color;
	public String director_chsname;
	public String director_enname;
	public String actor_chsname;
	public String actor_enname;
	public int episodes_count = 0;
	public int episodes_updated_count = 0;
	public String detail_url = null;
	public String play_url = null;
	public String video_type;
	public int playedCount = 0;
	public int[] episodeIds = null;

	public MovieInfo() {
		super();
	}

	/**
	 * Joins five fields into one string: movie_id 12, chs_name "A", en_name "B", video_id 3 and
	 * genre_name "G" give "12AB3G", and a null field appears as "null".
	 */
	private String getInfo() {
		return movie_id + chs_name + en_name + video_id + genre_name;
	}

	/**
	 * Two movies count as equal when those strings match. Because the parameter is MovieInfo, this
	 * overloads equals, so collections that compare with equals(Object) never call it. A null
	 * movie throws NullPointerException.
	 */
	public boolean equals(MovieInfo movie) {
		return (getInfo().equals(movie.getInfo()));
	}
}
