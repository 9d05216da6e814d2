/*
 * Declares the catalogue queries that ServiceImplement answers over HTTP: kind lists, paged movie
 * id lists, movie details, search, and keyword and id lists.
 */
package com.talrolio.mobo.android.nil.online.download;

import com.talrolio.mobo.android.nil.online.data.MediaKindInfo;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;

import java.util.ArrayList;

public interface ServiceInterface {
    //获取主分类列表
    ArrayList<MediaKindInfo> getMainKindList();
    //获取分类列表
    ArrayList<MediaKindInfo> getGenreKindList();
    //获取主分类视频列表
    ArrayList<Integer> getMainKindVideo(int mainKindId,int pageNum);
    //获取分类视频列表
    ArrayList<Integer> getGenreKindVideo(int genreKindId,int pageNum);
    //获取视频信息
    MovieInfo getMovieInfo(int movieId);
    //搜索视频列表
    ArrayList<Integer> search(String str);
    /**
     * Returns the hot search keywords as plain strings.
     */
    public   ArrayList<String> getHotSearch();
    //获取滚动列表
    public ArrayList<Integer> getScrollList();
    //获取热门视频分类
    public  ArrayList<Integer> getHotGenreList();
    //获取视频名称
    public  ArrayList<String> getVideoNameList();
}
