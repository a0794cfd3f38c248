package com.tellador.net;

import com.tellador.model.ApiError;
import com.tellador.model.AvailabilityResponse;
import com.tellador.model.CountMap;
import com.tellador.model.ErrorResponse;
import com.tellador.model.LoginResponse;
import com.tellador.model.MixtapeList;
import com.tellador.model.Playlist;
import com.tellador.model.PlaylistList;
import com.tellador.model.SearchResults;
import com.tellador.model.UserProfile;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit service whose paths resolve against PrefKeys.baseUrl, as set in ApiClient.
 */
public interface TellaDorInterface {

    /** Login (HTTP POST) 
     * @param username
     * @param password
     * */
    @FormUrlEncoded
    @POST("user/login")
    Call<LoginResponse> login(@Field("username") String username, 
                              @Field("password") String password);
    
    /** User Profile (HTTP GET)
     * @param authToken*/
    @GET("user")
    Call<UserProfile> getUserInfo(@Query("auth") String authToken);

    /** Search (HTTP GET)
     * @param query
     * @param page
     * */
    @GET("search")
    Call<SearchResults> search(@Query("query") String query, @Query("page") int page);

    /** Page Counts (HTTP GET)
     * @param authToken*/
    @GET("page_counts")
    Call<Object> getPageCounts(@Query("auth") String authToken);

    /** Mixtape Stats (HTTP GET)
     * @param id*/
    @GET("stats")
    Call<Object> getMixtapeStats(@Query("id") int id);

    /** Top Tracks (HTTP GET)
     * */
    @GET("top_tracks")
    Call<Object> getTopTracks();

    /** Top Artists (HTTP GET)
     * */
    @GET("top_artists")
    Call<List<Object>> getTopArtists();

    /** News (HTTP GET)
     * */
    @GET("news")
    Call<Object> getNews();

    /** Mixtape List (HTTP GET)
     * @param listType
     * @param page
     * */
    @GET("mixtape/{type}")
    Call<MixtapeList> getMixtapes(@Path("type") String listType, @Query("page") int page);

    /** Mixtape Detail (HTTP GET) 
     * @param id
     * */
    @GET("mixtape/{id}")
    Call<Object> getMixtape(@Path("id") int id);

    /** Related Mixtapes (HTTP GET)
     * @param id*/
    @GET("suggestions/{id}")
    Call<Object> getRelatedMixtapes(@Path("id") int id);

    /** AVailability (HTTP GET)
     * @param field
     * @param search
     * */
    @GET("user/{field}")
    Call<AvailabilityResponse> checkAvailable(@Path("field") String field, @Query("search") String search);

    /** Signup (HTTP POST)
     * @param country
     * @param dobDay
     * @param dobMonth
     * @param dobYear
     * @param email
     * @param firstname
     * @param lastname
     * @param gender
     * @param password
     * @param username
     * @param tos
     * @param zip*/
    @FormUrlEncoded
    @POST("user/signup")
    Call<ApiError> signup(@Field("country") String country,
                           @Field("dob_day") String dobDay,
                           @Field("dob_month") String dobMonth,
                           @Field("dob_year") String dobYear,
                           @Field("email") String email,
                           @Field("firstname") String firstname,
                           @Field("lastname") String lastname,
                           @Field("gender") String gender,
                           @Field("password") String password,
                           @Field("username") String username,
                           @Field("tos") String tos,
                           @Field("zip") String zip);

    /** Forgot Password (HTTP POST)
     * @param email*/
    @FormUrlEncoded
    @POST("user/forgotpassword")
    Call<ErrorResponse> forgotPassword(@Field("email") String email);

    /** Circulate (HTTP POST)  */
    @FormUrlEncoded
    @POST("circulate")
    Call<Void> postCirculate(@Field("type") String appType, 
                                @Field("auth") String authToken,
                                @Field("device_id") String deviceId);


    /** DJ Info (HTTP GET)
     * @param nameId
     * @param page
     * */
    @GET("dj/info")
    Call<Object> getDjInfo(@Query("name") String nameId, @Query("page") int page);

    /** Download Info (HTTP GET) 
     * @param trackId
     * @param authToken
     * */
    @GET("download/track")
    Call<Object> getDownloadInfo(@Query("id") int trackId, @Query("auth") String authToken);

    /** Prior Downloads (HTTP GET)
     * @param authToken*/
    @GET("downloads")
    Call<Object> getPriorDownloads(@Query("auth") String authToken);

    /** App Config (HTTP GET)
     * */
    @GET("configuration/android")
    Call<Object> getConfiguration();

    /** Android GCM Push Registration (HTTP POST)
     * @param authToken
     * @param deviceId
     * @param deviceDescription
     * @param pushToken
     * */
    @FormUrlEncoded
    @POST("user/android_push")
    Call<Void> postPushRegistration(@Field("auth") String authToken,
                                           @Field("device_id") String deviceId,
                                           @Field("device_description") String deviceDescription,
                                           @Field("device_token") String pushToken);

    /** Comments (HTTP GET)
     * @param albumId
     * @param before
     * */
    @GET("comments/list")
    Call<Object> getComments(@Query("id") int albumId, @Query("before") String before);

    /** Add Comments (HTTP POST) 
     * @param albumId
     * @param comment
     * @param authToken
     * */
    @FormUrlEncoded
    @POST("comments/add")
    Call<Object> postComment(@Field("album_id") int albumId, 
                                @Field("comment_text") String comment,
                                @Field("auth") String authToken);

    /** Vote Up (HTTP POST)
     * @param authToken
     * @param id
     * */
    @FormUrlEncoded
    @POST("vote/up")
    Call<Void> voteUp(@Query("auth") String authToken, @Field("id") int id);

    /** Vote Down (HTTP POST)
     * @param authToken
     * @param id
     * */
    @FormUrlEncoded
    @POST("vote/down")
    Call<Void> voteDown(@Query("auth") String authToken, @Field("id") int id);

    /** Post Events (HTTP POST)
     * @param authToken
     * @param jsonArray
     * */
    @FormUrlEncoded
    @POST("event/post")
    Call<Void> postEvents(@Query("auth") String authToken, @Field("events") String jsonArray);

    /** User Playlists (HTTP GET)
     * @param authToken
     * @param withTracks
     * */
    @GET("playlist/list")
    Call<PlaylistList> getUserPlaylists(@Query("auth") String authToken, @Query("withtracks") int withTracks);

    /** Delete Tracks From Download List (HTTP POST)
     * @param authToken
     * @param trackList
     * */
    @FormUrlEncoded
    @POST("downloads/delete")
    Call<Void> deleteDownloads(@Query("auth") String authToken, @Field("tracks") String trackList);

    /** Radio Playlists (HTTP GET)
     * */
    @GET("radio/playlists")
    Call<CountMap> getRadioPlaylists();

    /** Add Tracks To Playlist (HTTP POST)
     * @param authToken
     * @param playlistId
     * @param trackList
     * */
    @FormUrlEncoded
    @POST("playlist/add")
    Call<Void> playlistAddTracks(@Query("auth") String authToken, @Field("id") int playlistId, 
                                 @Field("tracks") String trackList);

    /** Create New Playlist (HTTP POST)
     * @param authToken
     * @param trackList
     * */
    @FormUrlEncoded
    @POST("playlist/create")
    Call<Playlist> playlistCreate(@Query("auth") String authToken,  @Field("tracks") String trackList);

    /** Delete Playlist (HTTP POST)
     * @param authToken
     * @param playlistId
     * */
    @FormUrlEncoded
    @POST("playlist/delete")
    Call<Void> playlistDelete(@Query("auth") String authToken, @Field("id") int playlistId);

    /** Delete Track (HTTP POST)
     * @param authToken
     * @param playlistId
     * @param trackId
     * */
    @FormUrlEncoded
    @POST("playlist/deletetrack")
    Call<Void> playlistDeleteTrack(@Query("auth") String authToken, @Field("id") int playlistId,
                                    @Field("track") int trackId);

    /** Rename Playlist (HTTP POST)
     * @param authToken
     * @param playlistId
     * @param newName
     * */
    @FormUrlEncoded
    @POST("playlist/rename")
    Call<Void> playlistRename(@Query("auth") String authToken, @Field("id") int playlistId,
                                 @Field("name") String newName);

    /** Reorder Playlist (HTTP POST)
     * @param authToken
     * @param playlistId
     * @param tracks
     * */
    @FormUrlEncoded
    @POST("playlist/reorder")
    Call<Void> playlistReorderTracks(@Query("auth") String authToken, @Field("id") int playlistId,
                                @Field("tracks") String tracks);

    /** Add To Favorite Mixtapes (HTTP POST)
     * @param authToken
     * @param mixtapeId
     * */
    @FormUrlEncoded
    @POST("favorites/add")
    Call<Void> addFavorite(@Query("auth")String authToken, @Field("album_id") int mixtapeId);

    /** Remove From Favorite Mixtapes (HTTP POST)
     * @param authToken
     * @param mixtapeId
     * */
    @FormUrlEncoded
    @POST("favorites/remove")
    Call<Void> removeFavorite(@Query("auth")String authToken, @Field("album_id") int mixtapeId);

    /** Get Playlist Details (HTTP GET)
     * @param playlistId
     * */
    @GET("playlist/{id}")
    Call<Playlist> getPlaylist(@Path("id") int playlistId);

    /** Favorite Track (HTTP POST)
     * @param authToken
     * @param trackId
     * */
    @FormUrlEncoded
    @POST("radio/favorite")
    Call<Void> favorite(@Query("auth")String authToken, @Field("track") int trackId);


    /** UnFavorite Track (HTTP POST)
     * @param authToken
     * @param trackId
     * */
    @FormUrlEncoded
    @POST("radio/unfavorite")
    Call<Void> unfavorite(@Query("auth")String authToken, @Field("track")int trackId);

    /** Add Track To Download List (HTTP POST)
     * @param authToken
     * @param trackList
     * */
    @FormUrlEncoded
    @POST("downloads/add")
    Call<Void> addDownloads(@Query("auth")String authToken, @Field("tracks") String trackList);
}
