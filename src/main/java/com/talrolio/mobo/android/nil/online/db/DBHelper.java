/*
 * Wraps one SQLite movie catalogue: the constructor opens the database file at Global.DB_PATH into
 * a static handle that every instance shares, and the other methods query or write through it.
 * Read methods turn cursor rows into MovieInfo, MediaKindInfo, string arrays, lists or maps keyed
 * by a type or item name, and they read movie columns by position. importDB loads tab-separated
 * text rows into named tables, while the update methods change single values. A DBHelper must be
 * constructed before any other method runs, because most methods use the handle without checking
 * it for null.
 */
package com.talrolio.mobo.android.nil.online.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talrolio.mobo.android.nil.online.data.MediaKindInfo;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;
import com.talrolio.mobo.android.nil.online.utils.Global;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DBHelper {

	/**
	 * Set from Global.DB_PATH in the constructor; since it is static, the last constructed
	 * instance decides its value.
	 */
	private static String MOVIE_DB_NAME = "";
	/**
	 * Static connection shared by all instances; each constructor closes the current one and
	 * replaces it, so every instance then uses the newest connection.
	 */
	private static SQLiteDatabase mysql = null;
	/**
	 * Format template with two %s slots, for String.format.
	 */
	public static String imageUrl = "http://192.168.1.12/pic/%s/%s";
	/**
	 * Format template with one %s slot.
	 */
	public static String detailUrl = "http://192.168.1.12/detail/%s";

	/**
	 * Opens the database file, first creating the root folder and an empty file when the file is
	 * missing.
	 */
	public DBHelper() {
		MOVIE_DB_NAME = Global.DB_PATH;
		File file = new File(MOVIE_DB_NAME);
		// mkdir makes only the last level of Global.rootPath, and a failure to create the file is
		// printed and not thrown.
		if (!file.exists()) {
			File moboFile = new File(Global.rootPath);
			if (!moboFile.exists()) {
				moboFile.mkdir();
			}
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Closing the shared connection before reopening keeps only one connection open when
		// DBHelper is constructed repeatedly.
		closeMySql();
		mysql = SQLiteDatabase.openOrCreateDatabase(file, null);
	}

	/**
	 * Closes the shared connection if one is set; errors from close are printed and swallowed.
	 */
	public void closeMySql() {
		try {
			if (mysql != null) {
				Log.e("close database", "close database");
				mysql.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no connection is set, and otherwise one entry per t_genre_info row, with
	 * kind_id from column 0 and kind_name from column 1; image_url and totalPage keep their
	 * defaults.
	 */
	public ArrayList<MediaKindInfo> getAllMovieKind() {
		ArrayList<MediaKindInfo> kindList = null;
		if (mysql == null) {
			return kindList;
		}
		kindList = new ArrayList<MediaKindInfo>();
		String sql = "select * from t_genre_info";
		Cursor cursor = mysql.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				MediaKindInfo mki = new MediaKindInfo();
				mki.kind_id = cursor.getInt(0);
				mki.kind_name = cursor.getString(1);
				kindList.add(mki);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return kindList;
	}

	/**
	 * Maps each video type name (column 1 of t_video_type) to at most number of its newest movies,
	 * highest movie_id first. number is spliced into LIMIT as text, so "20" gives "limit 20". A
	 * type with no movies gets no key, and the method returns null rather than an empty map when
	 * no type has any movie.
	 */
	public HashMap<String, ArrayList<MovieInfo>> getMovieBaseInfo(String number) {
		if (mysql == null) {
			return null;
		}

		Cursor cursor = null;
		HashMap<String, ArrayList<MovieInfo>> hm = new HashMap<String, ArrayList<MovieInfo>>();

		String typeSql = "select * from t_video_type";
		Cursor typeCursor = mysql.rawQuery(typeSql, null);
		if (typeCursor == null) {
			return null;
		}
		while (typeCursor.moveToNext()) {
			int video_id = typeCursor.getInt(0);
			String key = typeCursor.getString(1);
			String movieSql = "select * from t_movie_info where video_id="
					+ video_id + " order by movie_id desc limit " + number;
			ArrayList<MovieInfo> al = new ArrayList<MovieInfo>();
			cursor = mysql.rawQuery(movieSql, null);
			if (cursor == null) {
				continue;
			}
			while (cursor.moveToNext()) {
				MovieInfo movieinfo = new MovieInfo();
				// Columns are read by position (0 to 3, 5 to 7 and 9), so the mapping depends on
				// the column order of t_movie_info; columns 4 and 8 are skipped.
				movieinfo.movie_id = cursor.getInt(0);
				movieinfo.imdb_id = cursor.getString(1);
				movieinfo.chs_name = cursor.getString(2);
				movieinfo.en_name = cursor.getString(3);
				movieinfo.duration = cursor.getString(5);
				movieinfo.rating = cursor.getInt(6);
				movieinfo.color = cursor.getString(7);
				movieinfo.release_date = cursor.getString(9);
				// video_type holds the numeric video_id as text (2 becomes "2"), not the type name
				// used as the map key.
				movieinfo.video_type = String.valueOf(video_id);
				al.add(movieinfo);
			}
			if (al == null || al.size() <= 0) {
				continue;
			}
			hm.put(key, al);
		}
		if (typeCursor != null) {
			typeCursor.close();
		}
		if (cursor != null) {
			cursor.close();
		}
		if (hm != null && hm.size() > 0) {
			return hm;
		}
		return null;
	}

	/**
	 * Runs four joins on movieid, for directors, actors, genres and countries, and builds one
	 * string per field. Each value is followed by the same fixed two-character separator, so
	 * directors A and B give A, separator, B, separator, with a trailing separator; no rows give
	 * "". If a cursor comes back null, the partly filled object is returned with the later fields
	 * left null.
	 */
	public MovieInfo getMovieDetailInfo(int movieid) {
		MovieInfo movieinfo = new MovieInfo();
		// get director
		String sql_director = "select a.chs_name, " + "a.en_name "
				+ "from t_people_info a, " + "(select people_id "
				+ "from t_director_rel " + "where movie_id=" + movieid + ") b "
				+ "where a.people_id=b.people_id";
		// The subquery picks the people_id values linked to this movie in t_director_rel, and the
		// outer join turns each of them into its two names from t_people_info.
		Cursor cursor = mysql.rawQuery(sql_director, null);
		if (cursor == null) {
			return movieinfo;
		}
		String director_chs = "";
		String director_en = "";
		while (cursor.moveToNext()) {
			// director_chs and director_en grow in step, one entry per row, in the order the query
			// returns the rows.
			director_chs = director_chs + cursor.getString(0) + "\ufffd\ufffd";
			director_en = director_en + cursor.getString(1) + "\ufffd\ufffd";
		}
		movieinfo.director_chsname = director_chs;
		movieinfo.director_enname = director_en;

		// get actor
		String sql_actor = "select a.chs_name, " + "a.en_name "
				+ "from t_people_info a, " + "(select people_id "
				+ "from t_actor_rel " + "where movie_id=" + movieid + ") b "
				+ "where a.people_id=b.people_id";
		// Actors are read the same way as directors, through t_actor_rel.
		cursor = mysql.rawQuery(sql_actor, null);
		if (cursor == null) {
			return movieinfo;
		}
		String actor_chs = "";
		String actor_en = "";
		while (cursor.moveToNext()) {
			actor_chs = actor_chs + cursor.getString(0) + "\ufffd\ufffd";
			actor_en = actor_en + cursor.getString(1) + "\ufffd\ufffd";
		}
		movieinfo.actor_chsname = actor_chs;
		movieinfo.actor_enname = actor_en;

		// get genre
		String sql_genre = "select a.genre_name " + "from t_genre_info a, "
				+ "(select * " + "from t_genre_rel " + "where movie_id="
				+ movieid + ") b " + "where a.genre_id=b.genre_id";
		// The genre and country queries join through t_genre_rel and t_country_rel in the same
		// way, matching on genre_id and country_id.
		cursor = mysql.rawQuery(sql_genre, null);
		if (cursor == null) {
			return movieinfo;
		}
		String genre = "";
		while (cursor.moveToNext()) {
			genre = genre + cursor.getString(0) + "\ufffd\ufffd";
		}
		movieinfo.genre_name = genre;

		// get country
		String sql_country = "select a.country_name " + "from t_country_info a, "
				+ "(select * " + "from t_country_rel " + "where movie_id="
				+ movieid + ") b " + "where a.country_id=b.country_id";
		cursor = mysql.rawQuery(sql_country, null);
		if (cursor == null) {
			return movieinfo;
		}
		String country = "";
		while (cursor.moveToNext()) {
			country = country + cursor.getString(0) + "\ufffd\ufffd";
		}
		movieinfo.country_name = country;

		if (cursor != null) {
			cursor.close();
		}

		return movieinfo;
	}

	/**
	 * Returns the newest num movies of one video_id, with fields mapped as in getMovieBaseInfo. It
	 * gives an empty list when there are none, and null only when no cursor comes back.
	 */
	public ArrayList<MovieInfo> getMoreVideo(int num, int video_id) {
		ArrayList<MovieInfo> al = null;
		String sql = "select * from t_movie_info where video_id=" + video_id
				+ " order by movie_id desc limit " + num;
		Cursor cursor = mysql.rawQuery(sql, null);
		if (cursor != null) {
			al = new ArrayList<MovieInfo>();
			while (cursor.moveToNext()) {
				MovieInfo movieinfo = new MovieInfo();
				movieinfo.movie_id = cursor.getInt(0);
				movieinfo.imdb_id = cursor.getString(1);
				movieinfo.chs_name = cursor.getString(2);
				movieinfo.en_name = cursor.getString(3);
				movieinfo.duration = cursor.getString(5);
				movieinfo.rating = cursor.getInt(6);
				movieinfo.color = cursor.getString(7);
				movieinfo.release_date = cursor.getString(9);
				movieinfo.video_type = String.valueOf(video_id);
				al.add(movieinfo);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return al;
	}

	/**
	 * Reads column 0 of every t_update_time row and keeps the value from the last row read. It
	 * returns "" for an empty table and null if no cursor comes back.
	 */
	public String getUpdateTime() {
		Cursor cursor;
		String sql_temp = "select * from t_update_time";
		cursor = mysql.rawQuery(sql_temp, null);
		String s = null;
		if (cursor != null) {
			s = "";
			while (cursor.moveToNext()) {
				s = cursor.getString(0);
			}
			if (cursor != null) {
				cursor.close();
			}
			return s;
		}
		return s;
	}

	/**
	 * The update has no where clause, so date goes into updatetime on every row, and an empty
	 * table stores nothing. Failures are printed and not thrown.
	 */
	public void updateTime(String date) {
		String sql_temp = "update t_update_time set updatetime = ?";
		try {
			mysql.execSQL(sql_temp, new Object[] { date });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * replace inserts the imdb_id row, or replaces a row it conflicts with on a unique constraint;
	 * errors are printed and not thrown.
	 */
	public void updateThumbSign(String imdb_id) {
		ContentValues cv = new ContentValues();
		try {
			cv.put("imdb_id", imdb_id);
			mysql.replace("t_thumbnail_sign", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds imdb_id as an argument and answers from the row count, so one or more matching rows
	 * give true. String.valueOf turns a null id into the text "null".
	 */
	public boolean isExistThumb(String imdb_id) {
		String sql = "select * from t_thumbnail_sign where imdb_id=?";
		Cursor cursor = mysql.rawQuery(sql,
				new String[] { String.valueOf(imdb_id) });
		cursor.moveToNext();
		if (cursor.getCount() == 0) {
			return false;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			return true;
		}
	}

	/**
	 * Returns the story column for movie_id and gives null for both a null and an empty story, so
	 * callers see a single value meaning no story. The id is spliced into the SQL as a number.
	 */
	public String getStory(int movie_id) {
		String sql = "select story from t_movie_info where movie_id=" + movie_id;
		Cursor cursor = mysql.rawQuery(sql, null);
		if (cursor == null) {
			return null;
		}
		cursor.moveToNext();
		String story = cursor.getString(0);
		if (cursor != null) {
			cursor.close();
		}
		if (story != null && story.length() > 0) {
			return story;
		}
		return null;
	}

	/**
	 * Writes story into the row with this movie_id through a bound argument; if no row matches,
	 * nothing changes.
	 */
	public void updateStory(int movie_id, String story) {
		ContentValues cv = new ContentValues();
		cv.put("story", story);
		String where = "movie_id=?";
		String[] whereArgs = { String.valueOf(movie_id) };

		mysql.update("t_movie_info", cv, where, whereArgs);
	}

	/**
	 * Maps each retrieval item name of video_id to its detail names sorted by detail_name
	 * descending, so details "2009" and "2010" give ["2010", "2009"]. An item with no details
	 * still gets an empty list. If item_name repeats, only the list from the last row is kept,
	 * because put replaces the earlier entry. Returns null when video_id has no items.
	 */
	public HashMap<String, ArrayList<String>> getRetrievalItem(int video_id) {
		String sql = "select item_id, item_name from t_retrieval_item where video_id="
				+ video_id;
		Cursor cursor = mysql.rawQuery(sql, null);
		if (cursor == null) {
			return null;
		}

		Cursor cursor_temp = null;
		HashMap<String, ArrayList<String>> hm = new HashMap<String, ArrayList<String>>();
		while (cursor.moveToNext()) {
			int item_id = cursor.getInt(0);
			String item_name = cursor.getString(1);

			String temp_sql = "select detail_name from t_retrieval_item_detail where item_id="
					+ item_id + " order by detail_name desc";
			cursor_temp = mysql.rawQuery(temp_sql, null);
			if (cursor_temp == null) {
				continue;
			}

			ArrayList<String> al = new ArrayList<String>();
			while (cursor_temp.moveToNext()) {
				al.add(cursor_temp.getString(0));
			}
			hm.put(item_name, al);
		}
		if (cursor_temp != null) {
			cursor_temp.close();
		}
		if (cursor != null) {
			cursor.close();
		}
		if (hm != null && hm.size() != 0) {
			return hm;
		}
		return null;
	}

	/**
	 * Finds movies of video_id whose release_date contains year and whose genre and country match
	 * exactly, newest num first, and returns them under a single key. The map always has exactly
	 * one entry, whose list may be empty, so the method returns null only when a cursor is null.
	 */
	public HashMap<String, ArrayList<MovieInfo>> getSearchResult(int video_id,
			String year, String genre, String country, int num) {

		String sql_temp = "select * from t_video_type where video_id="
				+ video_id;
		Cursor cursor_temp = mysql.rawQuery(sql_temp, null);
		if (cursor_temp == null) {
			return null;
		}
		// The map key is column 0 of the last matching t_video_type row; it stays "" if no row
		// matches video_id.
		String video_name = "";
		while (cursor_temp.moveToNext()) {
			video_name = cursor_temp.getString(0);
		}

		// The year is matched with a LIKE substring, e.g. year "2010" becomes "%2010%", and the
		// genre and the country must match exactly.
		String sql = "select a.* "
				+ "from t_movie_info a, "
				+ "(select * from t_movie_info where video_id="
				+ video_id
				+ " and release_date like ? ) b, "
				+ "(select a.movie_id "
				+ "from t_genre_rel a, "
				+ "(select * from t_genre_info "
				+ "where genre_name=?) b "
				+ "where a.genre_id=b.genre_id) c, "
				+ "(select a.movie_id "
				+ "from t_country_rel a, "
				+ "(select * from t_country_info "
				+ "where country_name=?) b "
				+ "where a.country_id=b.country_id) d "
				+ "where a.movie_id=b.movie_id and b.movie_id=c.movie_id "
				+ "and c.movie_id=d.movie_id "
				+ "order by movie_id desc limit " + num;
		// The join keeps only movies found in all of b, c and d, so a movie missing a genre or
		// country link is dropped. num is spliced into LIMIT as text, and the full SQL is logged
		// at error level before it runs.
		Log.e("sql", sql);
		// String.valueOf binds a null genre or country as the text "null", which then has to equal
		// a stored name exactly.
		Cursor cursor = mysql.rawQuery(sql, new String[] { "%" + year + "%",
				String.valueOf(genre), String.valueOf(country) });
		if (cursor == null) {
			return null;
		}
		HashMap<String, ArrayList<MovieInfo>> hm = new HashMap<String, ArrayList<MovieInfo>>();
		ArrayList<MovieInfo> al = new ArrayList<MovieInfo>();
		while (cursor.moveToNext()) {
			MovieInfo movieinfo = new MovieInfo();
			movieinfo.movie_id = cursor.getInt(0);
			movieinfo.imdb_id = cursor.getString(1);
			movieinfo.chs_name = cursor.getString(2);
			movieinfo.en_name = cursor.getString(3);
			movieinfo.duration = cursor.getString(5);
			movieinfo.rating = cursor.getInt(6);
			movieinfo.color = cursor.getString(7);
			movieinfo.release_date = cursor.getString(9);
			// Here video_type is read from column 10 of the row instead of being set from the
			// video_id argument.
			movieinfo.video_type = cursor.getString(10);

			al.add(movieinfo);
		}
		hm.put(video_name, al);

		if (cursor_temp != null) {
			cursor_temp.close();
		}
		if (cursor != null) {
			cursor.close();
		}

		if (hm == null) {
			return null;
		}
		return hm;
	}

	/**
	 * Returns the type names from column 1 of t_video_type with one fixed entry inserted at index
	 * 0, so three types give a four-element array; returns null when there are no types.
	 */
	public String[] getType() {
		String[] types = null;
		String sql = "select * from t_video_type";
		Cursor cursor = mysql.rawQuery(sql, null);
		if (cursor == null) {
			return types;
		}
		ArrayList<String> al = new ArrayList<String>();
		while (cursor.moveToNext()) {
			al.add(cursor.getString(1));
		}
		if (al == null || al.size() == 0) {
			return types;
		}
		al.add(0, "\u022b\ufffd\ufffd");
		types = new String[al.size()];
		for (int i = 0; i < al.size(); i++) {
			types[i] = al.get(i);
		}
		cursor.close();
		return types;
	}

	/**
	 * Lists the chs_name of the ten movies with the highest movie_id; returns null instead of an
	 * empty list when the table is empty.
	 */
	public ArrayList<String> getHotSearch() {
		String sql = "select chs_name from t_movie_info order by movie_id desc limit 10";
		Cursor cursor = mysql.rawQuery(sql, null);
		if (cursor != null) {
			ArrayList<String> al = new ArrayList<String>();
			while (cursor.moveToNext()) {
				al.add(cursor.getString(0));
			}
			cursor.close();
			if (al != null && al.size() > 0) {
				return al;
			}
		}
		return null;
	}

	/**
	 * Loads tab-separated rows into one known table, matching tablename without regard to case;
	 * any other name writes nothing. Each row must hold at least as many fields as its branch
	 * reads. The first short row ends the whole import, so earlier rows stay written and later
	 * rows are never read. Extra fields are ignored, and a non-numeric id field throws
	 * NumberFormatException.
	 */
	public void importDB(String tablename, ArrayList<String> al_content) {
		String[] fields;
		// One ContentValues is reused for every row; each branch puts the same keys every time, so
		// each row overwrites all values from the row before.
		ContentValues cv = new ContentValues();
		if ("t_movie_info".equalsIgnoreCase(tablename)) {
			for (int i = 0; i < al_content.size(); i++) {
				// String.split drops trailing empty strings, so a row whose last field,
				// release_date, is empty splits into only 9 fields and ends the import.
				fields = al_content.get(i).split("\t");
				if (fields.length < 10) {
					return;
				}

				cv.put("movie_id", Integer.parseInt(fields[0]));
				cv.put("imdb_id", fields[1]);
				cv.put("chs_name", fields[2]);
				cv.put("en_name", fields[3]);
				cv.put("poster_url", fields[4]);
				cv.put("duration", fields[5]);
				cv.put("rating", Integer.parseInt(fields[6]));
				cv.put("color", fields[7]);
				cv.put("story", fields[8]);
				cv.put("release_date", fields[9]);
				// replace inserts each row, or replaces a row it conflicts with on a unique
				// constraint, instead of failing.
				mysql.replace(tablename, null, cv);
			}
		} else if ("t_actor_rel".equalsIgnoreCase(tablename)) {
			for (int i = 0; i < al_content.size(); i++) {
				fields = al_content.get(i).split("\t");
				if (fields.length < 2) {
					return;
				}

				cv.put("people_id", Integer.parseInt(fields[0]));
				cv.put("movie_id", Integer.parseInt(fields[1]));
				mysql.replace(tablename, null, cv);
			}
		} else if ("t_country_info".equalsIgnoreCase(tablename)) {
			for (int i = 0; i < al_content.size(); i++) {
				fields = al_content.get(i).split("\t");
				if (fields.length < 2) {
					return;
				}

				// t_country_info rows give the name first and the id second, the reverse of the
				// t_genre_info field order.
				cv.put("country_name", fields[0]);
				cv.put("country_id", Integer.parseInt(fields[1]));
				mysql.replace(tablename, null, cv);
			}
		} else if ("t_country_rel".equalsIgnoreCase(tablename)) {
			for (int i = 0; i < al_content.size(); i++) {
				fields = al_content.get(i).split("\t");
				if (fields.length < 2) {
					return;
				}

				cv.put("country_id", Integer.parseInt(fields[0]));
				cv.put("movie_id", Integer.parseInt(fields[1]));
				mysql.replace(tablename, null, cv);
			}
		} else if ("t_director_rel".equalsIgnoreCase(tablename)) {
			for (int i = 0; i < al_content.size(); i++) {
				fields = al_content.get(i).split("\t");
				if (fields.length < 2) {
					return;
				}

				cv.put("people_id", Integer.parseInt(fields[0]));
				cv.put("movie_id", Integer.parseInt(fields[1]));
				mysql.replace(tablename, null, cv);
			}
		} else if ("t_genre_info".equalsIgnoreCase(tablename)) {
			for (int i = 0; i < al_content.size(); i++) {
				fields = al_content.get(i).split("\t");
				if (fields.length < 2) {
					return;
				}

				cv.put("genre_id", Integer.parseInt(fields[0]));
				cv.put("genre_name", fields[1]);
				mysql.replace(tablename, null, cv);
			}
		} else if ("t_genre_rel".equalsIgnoreCase(tablename)) {
			for (int i = 0; i < al_content.size(); i++) {
				fields = al_content.get(i).split("\t");
				if (fields.length < 2) {
					return;
				}

				cv.put("genre_id", Integer.parseInt(fields[0]));
				cv.put("movie_id", Integer.parseInt(fields[1]));
				mysql.replace(tablename, null, cv);
			}
		} else if ("t_people_info".equalsIgnoreCase(tablename)) {
			for (int i = 0; i < al_content.size(); i++) {
				fields = al_content.get(i).split("\t");
				// t_people_info rows need four fields: people_id, nm_id, chs_name and en_name.
				if (fields.length < 4) {
					return;
				}

				cv.put("people_id", Integer.parseInt(fields[0]));
				cv.put("nm_id", fields[1]);
				cv.put("chs_name", fields[2]);
				cv.put("en_name", fields[3]);
				mysql.replace(tablename, null, cv);
			}
		}

	}

	/**
	 * Performs the same update as updateStory, but takes movie_id as a string and binds it exactly
	 * as given.
	 */
	public void textToDB(String movie_id, String s) {
		ContentValues cv = new ContentValues();
		cv.put("story", s);
		String where = "movie_id=?";
		String[] args = { movie_id };
		mysql.update("t_movie_info", cv, where, args);
	}
}
