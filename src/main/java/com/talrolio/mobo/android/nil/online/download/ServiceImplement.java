/*
 * Fetches catalogue data over HTTP as JSON and turns it into kind lists, movie id lists, movie
 * details and keyword lists. Each public method builds a URL from PREFIX or SEARCH_ADDRESS,
 * downloads and parses it with getJSONObject, and checks that ResultCode is 0. It then pulls a
 * named child array or object through getChildArray or getChild and maps each element, skipping
 * elements that fail to parse. Errors are logged with printStackTrace rather than thrown, so a
 * failed request gives an empty list or a default MovieInfo. The calls block on the network, so
 * they belong on a background thread.
 */
package com.talrolio.mobo.android.nil.online.download;

import android.util.Log;

import com.talrolio.mobo.android.nil.online.data.MediaKindInfo;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance state beyond the two constants, so one instance can serve any number of
 * calls.
 */
public class ServiceImplement implements ServiceInterface {
    /**
     * Every file-based request is this prefix plus a file name, e.g. PREFIX + "hotsearch.json";
     * the trailing slash is what separates folder and file.
     */
    public static final String PREFIX = "http://www.streamhost.example/update/pptv/data/"; // JSON文件夹前缀
    /**
     * Only search uses this endpoint, appending a query string that starts with '?'.
     */
    public static final String SEARCH_ADDRESS = "http://www.streamhost.example/pptv/index.php"; // 搜索地址

    public void printUrl(String url) {
    }

    @Override
    public ArrayList<MediaKindInfo> getMainKindList() {
        // Each KindList element maps video_id, video_type, image and totalPage; missing keys fall
        // back to optInt's 0 and optString's empty string.
        String url = PREFIX + "mainkind.json";
        printUrl(url);
        JSONObject object = getJSONObject(url);
        ArrayList<MediaKindInfo> result = new ArrayList<MediaKindInfo>();
        if (object != null) {
            // A missing ResultCode defaults to 1, so a reply without it is treated as failure and
            // the empty list is returned.
            int resultCode = object.optInt("ResultCode", 1);
            if (resultCode == 0) {
                // getChildArray returns null both when KindList is absent and when its text is not
                // a JSON array, so either case yields an empty list.
                JSONArray dataList = getChildArray(object, "KindList");
                if (dataList != null) {
                    for (int i = 0; i < dataList.length(); i++) {
                        try {
                            // A non-object element throws JSONException here; it is logged and the
                            // loop moves to the next index, so one bad entry does not drop the
                            // rest.
                            JSONObject tempObject = dataList.getJSONObject(i);
                            if (tempObject != null) {
                                MediaKindInfo mki = new MediaKindInfo();
                                mki.kind_id = tempObject.optInt("video_id");
                                mki.kind_name = tempObject.optString("video_type");
                                mki.image_url = tempObject.optString("image");
                                mki.totalPage = tempObject.optInt("totalPage");
                                if (mki != null) {
                                    result.add(mki);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Returns the same list instance as the fallthrough below; callers get a
                    // non-null list in every path.
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public ArrayList<MediaKindInfo> getGenreKindList() {
        // Genre entries carry only id and name, so image_url and totalPage keep whatever
        // MediaKindInfo defaults to.
        String url = PREFIX + "genre.json";
        JSONObject object = getJSONObject(url);
        printUrl(url);
        ArrayList<MediaKindInfo> result = new ArrayList<MediaKindInfo>();
        if (object != null) {
            int resultCode = object.optInt("ResultCode", 1);
            if (resultCode == 0) {
                JSONArray dataList = getChildArray(object, "KindList");
                if (dataList != null) {
                    for (int i = 0; i < dataList.length(); i++) {
                        try {
                            JSONObject tempObject = dataList.getJSONObject(i);
                            if (tempObject != null) {
                                MediaKindInfo mki = new MediaKindInfo();
                                mki.kind_id = tempObject.optInt("id");
                                mki.kind_name = tempObject.optString("name");
                                Log.e("getGenreKindList",mki.kind_name);
                                if (mki != null) {
                                    result.add(mki);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public ArrayList<Integer> getMainKindVideo(int mainKindId, int pageNum) {
        // Example: mainKindId 3 and pageNum 2 give PREFIX + "mainkindlist_3_2.json"; each page is
        // its own file, so a page the server lacks makes getJSONObject return null and the list
        // comes back empty.
        String url = PREFIX + "mainkindlist_" + mainKindId + "_" + pageNum + ".json";
        JSONObject object = getJSONObject(url);
        printUrl(url);
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (object != null) {
            int resultCode = object.optInt("ResultCode", 1);
            if (resultCode == 0) {
                JSONArray dataList = getChildArray(object, "mainKindList");
                if (dataList != null) {
                    for (int i = 0; i < dataList.length(); i++) {
                        try {
                            // getString also turns a numeric element into its text, so both 17 and
                            // "17" become the string "17" and then the int 17.
                            String idStr = dataList.getString(i);
                            if (idStr != null) {
                                // A non-numeric string throws NumberFormatException, which is
                                // caught below so only that entry is skipped.
                                int id = Integer.parseInt(idStr);
                                result.add(id);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public ArrayList<Integer> getGenreKindVideo(int genreKindId, int pageNum) {
        // Same paging scheme as getMainKindVideo: genreKindId 5 and pageNum 1 read genre_5_1.json,
        // and the ids come from genreList.
        String url = PREFIX+"genre_"+genreKindId+"_"+pageNum+".json";
        JSONObject object = getJSONObject(url);
        printUrl(url);
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (object != null) {
            int resultCode = object.optInt("ResultCode", 1);
            if (resultCode == 0) {
                JSONArray dataList = getChildArray(object, "genreList");
                if (dataList != null) {
                    for (int i = 0; i < dataList.length(); i++) {
                        try {
                            String idStr = dataList.getString(i);
                            if (idStr != null) {
                                // Same per-element skipping as getMainKindVideo: a non-numeric id
                                // is caught below and only that entry is lost.
                                int id = Integer.parseInt(idStr);
                                result.add(id);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public MovieInfo getMovieInfo(int movieId) {
        // Example: movieId 42 reads detail_42.json; the details sit in a child object named
        // VideoNameList, not an array.
        String url = PREFIX+"detail_"+movieId+".json";
        printUrl(url);
        JSONObject object = getJSONObject(url);
        // Created up front so every path returns a non-null MovieInfo; on any failure before the
        // mapping, its fields keep their defaults.
        MovieInfo mi = new MovieInfo();
        if (object != null) {
            int resultCode = object.optInt("ResultCode", 1);
            if (resultCode == 0) {
                // getChild reparses the child through its string form, so a missing key or a
                // non-object value gives null and the default MovieInfo is returned.
                JSONObject tempObject = getChild(object, "VideoNameList");
                if (tempObject != null) {
                    mi = new MovieInfo();
                    mi.actor_chsname = tempObject.optString("actor_chsname");
                    mi.actor_enname = tempObject.optString("actor_enname");
                    mi.chs_name = tempObject.optString("chs_name");
                    mi.color = tempObject.optString("color");
                    mi.country_name = tempObject.optString("country_name");
                    mi.director_chsname = tempObject.optString("director_chsname");
                    mi.director_enname = tempObject.optString("director_enname");
                    mi.duration = tempObject.optString("duration");
                    mi.en_name = tempObject.optString("en_name");
                    mi.genre_name = tempObject.optString("genre_name");
                    mi.imdb_id = tempObject.optString("imdb_id");
                    mi.movie_id = tempObject.optInt("movie_id");
                    // The poster URL is read from the key image, not poster_url.
                    mi.poster_url = tempObject.optString("image");
                    mi.rating = tempObject.optInt("rating");
                    mi.release_date = tempObject.optString("release_date");
                    mi.story = tempObject.optString("story");
                    mi.thumb_path = tempObject.optString("thumb_path");
                    mi.video_type = tempObject.optString("video_type");
                    mi.video_id = tempObject.optInt("video_id");
                    mi.source = tempObject.optString("source");
                    mi.playedCount = tempObject.optInt("playedCount");
                    mi.episodes_count = tempObject.optInt("episodes_count");
                    mi.episodes_updated_count =  tempObject.optInt("episodes_updated_count");
                    // Scalar fields are set before this block, so if episodeIds is missing or
                    // holds a non-integer, the caught exception still leaves them filled;
                    // episodeIds is then unset or filled only up to the bad element.
                    try {
                        JSONArray ids = tempObject.getJSONArray("episodeIds");
                        if(ids!=null){
                            mi.episodeIds = new int[ids.length()];
                        }
                        for(int i=0;i<ids.length();i++){
                            mi.episodeIds[i] = ids.getInt(i);
                        }
                        return mi;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                }
            }
        }
        return mi;
    }

    @Override
    public ArrayList<Integer> search(String str) {
        // Spaces are removed before encoding, so "star wars" is sent as starwars; str must not be
        // null, since replace is called on it directly.
        String url = SEARCH_ADDRESS + "?action=search&moviename="
                + URLEncoder.encode(str.replace(" ", ""));
        JSONObject object = getJSONObject(url);
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (object != null) {
            int resultCode = object.optInt("ResultCode", 1);
            if (resultCode == 0) {
                JSONArray dataList = getChildArray(object, "SearchResultList");
                if (dataList != null) {
                    for (int i = 0; i < dataList.length(); i++) {
                        try {
                            // Each element is taken as text and reparsed, so it may be either a
                            // JSON object or a string holding one; movie_id is then read as a
                            // string, e.g. {"movie_id":"42"} yields 42.
                            String idStr = dataList.getString(i);
                            JSONObject tempObject1 = new JSONObject(idStr);
                            idStr = tempObject1.getString("movie_id");
                            if (idStr != null) {
                                // As above, a non-numeric movie_id is caught below and only
                                // that element is skipped.
                                int id = Integer.parseInt(idStr);
                                result.add(id);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public ArrayList<String> getHotSearch() {
        String url = PREFIX + "hotsearch.json";
        printUrl(url);
        JSONObject object = getJSONObject(url);
        ArrayList<String> result = new ArrayList<String>();
        if (object != null) {
            int resultCode = object.optInt("ResultCode", 1);
            if (resultCode == 0) {
                JSONArray dataList = getChildArray(object, "HotSearchList");
                if (dataList != null) {
                    for (int i = 0; i < dataList.length(); i++) {
                        try {
                            JSONObject dataObject = dataList.getJSONObject(i);
                            if (dataObject != null) {
                                // An element without keyword_text contributes an empty string
                                // rather than being skipped.
                                String str = dataObject.optString("keyword_text");
                                result.add(str);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public ArrayList<Integer> getScrollList() {
        String url = PREFIX + "scrolllist.json";
        printUrl(url);
        JSONObject object = getJSONObject(url);
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (object != null) {
            int resultCode = object.optInt("ResultCode", 1);
            if (resultCode == 0) {
                JSONArray dataList = getChildArray(object, "ScrollList");
                if (dataList != null) {
                    for (int i = 0; i < dataList.length(); i++) {
                        try {
                            JSONObject tempObject = dataList.getJSONObject(i);
                            if (tempObject != null) {
                                // optInt gives 0 when movie_id is missing or not numeric, and that
                                // 0 is still added, unlike getHotGenreList, which drops zeros.
                                int id = tempObject.optInt("movie_id");
                                result.add(id);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public ArrayList<Integer> getHotGenreList() {
        String url = PREFIX + "hotgenrelist.json";
        JSONObject object = getJSONObject(url);
        printUrl(url);
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (object != null) {
            int resultCode = object.optInt("ResultCode", 1);
            if (resultCode == 0) {
                JSONArray dataList = getChildArray(object, "HotGenreList");
                if (dataList != null) {
                    for (int i = 0; i < dataList.length(); i++) {
                        try {
                            JSONObject tempObject = dataList.getJSONObject(i);
                            if (tempObject != null) {
                                int id = tempObject.optInt("genre_id");
                                // Zero stands for a missing or non-numeric genre_id here, so such
                                // entries are left out of the list.
                                if (id != 0) {
                                    result.add(id);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public ArrayList<String> getVideoNameList() {
        String url = PREFIX + "videonamelist.json";
        printUrl(url);
        JSONObject object = getJSONObject(url);
        ArrayList<String> result = new ArrayList<String>();
        if (object != null) {
            int resultCode = object.optInt("ResultCode", 1);
            if (resultCode == 0) {
                JSONArray dataList = getChildArray(object, "VideoNameList");
                if (dataList != null) {
                    for (int i = 0; i < dataList.length(); i++) {
                        try {
                            JSONObject tempObject = dataList.getJSONObject(i);
                            if (tempObject != null) {
                                // optString yields an empty string for a missing chs_name, so
                                // entries without a name add an empty string to the list.
                                String name = tempObject.optString("chs_name");
                                if (name != null) {
                                    result.add(name);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return result;
                }
            }
        }
        return result;
    }


    /**
     * Downloads urlString with a GET and parses the whole body as one JSON object. It returns null
     * on any failure: a bad URL, a timeout, an HTTP error status (getInputStream throws for
     * those), or a body that is not a JSON object.
     */
    private JSONObject getJSONObject(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connect and read are each bounded to 5 seconds.
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            InputStream inStream = conn.getInputStream();
            StringBuffer sb = new StringBuffer();
            InputStreamReader streamReader = new InputStreamReader(inStream,"UTF-8");
            // The body is read in 1000-char chunks decoded as UTF-8; read returns -1 at end of
            // stream, which ends the loop, and only the first len chars of each chunk are
            // appended.
            char[] data = new char[1000];
            int len = 0;
            while((len = streamReader.read(data))>0) {
                sb.append(String.copyValueOf(data, 0, len));
            }
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                return null;
            } catch (Exception e1) {

            }

        }
        return null;
    }

    /**
     * Reads the value under key as text and reparses it, so it accepts both a nested JSON array
     * and a string containing array JSON; a missing key gives an empty string, which fails to
     * parse and yields null.
     */
    private JSONArray getChildArray(JSONObject object, String key) {
        JSONArray result = null;
        if (object != null) {
            try {
                String content = object.optString(key);
                result = getDataArray(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null instead of throwing when content is not JSON array text, including the empty
     * string.
     */
    private JSONArray getDataArray(String content) {
        JSONArray array = null;
        try {
            array = new JSONArray(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Object counterpart of getChildArray, with the same reparse and null-on-failure behaviour.
     */
    private JSONObject getChild(JSONObject object, String key) {
        JSONObject result = null;
        if (object != null) {
            try {
                String content = object.optString(key);
                result = getDataInfo(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Null for any text that is not a JSON object, so callers only need a null check.
     */
    private JSONObject getDataInfo(String content) {
        JSONObject object = null;
        try {
            object = new JSONObject(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
}
