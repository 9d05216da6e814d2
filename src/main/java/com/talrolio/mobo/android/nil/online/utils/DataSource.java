/*
 * Turns id lists from ServiceImplement into lists of MovieInfo and MediaKindInfo. Most methods ask
 * the service for ids first and then resolve each id with a separate getMovieInfo call, so one
 * list costs one call plus one call per item. The methods that convert return an empty list, not
 * null, when the id list is null or empty, while the pass-through methods return whatever the
 * service returns.
 */
package com.talrolio.mobo.android.nil.online.utils;

import com.talrolio.mobo.android.nil.online.data.MediaKindInfo;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;
import com.talrolio.mobo.android.nil.online.download.ServiceImplement;

import java.util.ArrayList;
import java.util.HashMap;

public class DataSource {

    ServiceImplement service;


    public DataSource() {
        service = new ServiceImplement();
    }

    public ArrayList<MovieInfo> getScrollList() {
        // Ids are resolved in the order given, so the result keeps the service's ordering.
        ArrayList<Integer> scrollIdList = service.getScrollList();
        ArrayList<MovieInfo> result = new ArrayList<MovieInfo>();
        if (scrollIdList != null && scrollIdList.size() > 0) {
            for (int i = 0; i < scrollIdList.size(); i++) {
                result.add(service.getMovieInfo(scrollIdList.get(i)));
            }
            return result;
        } else
            return result;
    }

    public ArrayList<ArrayList<MovieInfo>> getSortMediaList() {
        ArrayList<ArrayList<MovieInfo>> result = new ArrayList<ArrayList<MovieInfo>>();

        ArrayList<Integer> idList = service.getHotGenreList();
        if (idList == null || idList.size() == 0) {
            return result;
        } else {
            for (int i = 0; i < idList.size(); i++) {
                int genreId = idList.get(i);
                // Only page 1 of each genre is fetched.
                ArrayList<Integer> movieIdList = service.getGenreKindVideo(genreId, 1);
                ArrayList<MovieInfo> movieList = new ArrayList<MovieInfo>();
                if (movieIdList != null && movieIdList.size() > 0) {
                    for (int j = 0; j < movieIdList.size(); j++) {
                        movieList.add(service.getMovieInfo(movieIdList.get(j)));
                    }
                }
                // A genre with no movies still gets an empty list, so index i of the result
                // matches index i of the hot genre list and of getHotKind's result.
                result.add(movieList);
            }

            return result;
        }
    }

    public MovieInfo getMovieInfo(int id) {

        return service.getMovieInfo(id);
    }

    public ArrayList<MediaKindInfo> getMainKind() {
        return service.getMainKindList();
    }

    public ArrayList<MovieInfo> getMainKindVideo(int id, int pageNum) {
        ArrayList<MovieInfo> result = new ArrayList<MovieInfo>();
        ArrayList<Integer> idList = service.getMainKindVideo(id, pageNum);
        if (idList != null && idList.size() > 0) {
            for (int i = 0; i < idList.size(); i++) {
                result.add(service.getMovieInfo(idList.get(i)));
            }

            return result;
        } else {
            return result;
        }
    }

    public ArrayList<MovieInfo> search(String str) {
        ArrayList<MovieInfo> result = new ArrayList<MovieInfo>();
        ArrayList<Integer> idList = service.search(str);
        if (idList != null && idList.size() > 0) {
            for (int i = 0; i < idList.size(); i++) {
                // Ids whose lookup returns null are dropped, so the result can be shorter than the
                // id list.
                MovieInfo temp = service.getMovieInfo(idList.get(i));
                if (temp != null)
                    result.add(temp);
            }
        }

        return result;
    }

    public ArrayList<String> getHotSearch() {
        return service.getHotSearch();
    }

    public ArrayList<String> getAllMovieNames() {
        return service.getVideoNameList();
    }

    public ArrayList<MediaKindInfo> getHotKind() {
        ArrayList<MediaKindInfo> result = new ArrayList<MediaKindInfo>();
        ArrayList<MediaKindInfo> totalList = service.getGenreKindList();
        HashMap<Integer, String> map = new HashMap<Integer, String>();
        // Builds an id-to-name table from the full genre list; when a kind_id repeats, the later
        // name wins.
        if (totalList != null && totalList.size() > 0) {
            for (int i = 0; i < totalList.size(); i++) {
                map.put(totalList.get(i).kind_id, totalList.get(i).kind_name);
            }
        }
        ArrayList<Integer> idList = service.getHotGenreList();
        if (idList != null && idList.size() > 0) {
            for (int i = 0; i < idList.size(); i++) {
                int id = idList.get(i);
                // A hot id missing from the genre list gets a null name but is still added to the
                // result.
                String name = map.get(id);
                MediaKindInfo kind = new MediaKindInfo();
                kind.kind_id = id;
                kind.kind_name = name;
                result.add(kind);
            }
        }
        return result;
    }


}
