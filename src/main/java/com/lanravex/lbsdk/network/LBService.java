/*
 * Retrofit interface for the SDK's HTTP endpoints: anonymous client creation and OAuth tokens, the
 * booking ticket lifecycle, availabilities and timetables, server time, places and queues, push
 * subscriptions, push tokens, SMS phones, and the pull inbox and its messages. Each method only
 * builds a Call, which is sent when the caller enqueues or executes it. Paths are relative to the
 * base URL of the Retrofit instance that creates the service. Methods marked FormUrlEncoded send
 * their Field values as a form body, while the others send query, path or JSON body data.
 */
package com.lanravex.lbsdk.network;

import com.lanravex.lbsdk.models.LBAppointment;
import com.lanravex.lbsdk.models.LBAuth;
import com.lanravex.lbsdk.models.LBAvailability;
import com.lanravex.lbsdk.models.LBConfig;
import com.lanravex.lbsdk.models.LBDevice;
import com.lanravex.lbsdk.models.LBMessage;
import com.lanravex.lbsdk.models.LBPlace;
import com.lanravex.lbsdk.models.LBQueue;
import com.lanravex.lbsdk.models.LBQueueInfos;
import com.lanravex.lbsdk.models.LBStateRequest;
import com.lanravex.lbsdk.models.LBSubscription;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.models.LBTicketRequest;
import com.lanravex.lbsdk.models.LBUser;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LBService {

	/**
	 * Takes no parameters or body; the server alone creates the anonymous client and returns it as
	 * an LBUser.
	 */
	@POST("appauth/api/v2/clients")
	Call<LBUser> newAnonymousUser();

	/**
	 * The caller passes the grant type; the device id goes out under the literal form key
	 * "device.deviceId", dot included.
	 */
	@FormUrlEncoded
	@POST("appauth/api/v2/oauth/token")
	Call<LBAuth> newAuth(@Field("grant_type") String grantType, @Field("username") String username, @Field("password") String password, @Field("device.deviceId") String deviceId);
	
	/**
	 * Same URL as newAuth; the server tells the two apart only by the form fields sent, here a
	 * refresh token instead of credentials.
	 */
	@FormUrlEncoded
	@POST("appauth/api/v2/oauth/token")
	Call<LBAuth> refreshAuth(@Field("grant_type") String grantType, @Field("refresh_token") String refreshToken);

	/**
	 * PUT with no body; the ready sub-resource of the ticket selects the change.
	 */
	@PUT("appbooking/api/v1/clients/{clientId}/queues/{queueId}/tickets/{ticketId}/ready")
	Call<LBTicket> confirmTicket(@Path("clientId") String clientId, @Path("queueId") String queueId, @Path("ticketId") String ticketId);
	
	/**
	 * Time bounds are sent as long query values, and appointmentType narrows the result.
	 */
	@GET("appbooking/api/v2/queues/{queueId}/availabilities/absolute")
	Call<List<LBAvailability>> absoluteAvailabilities(@Path("queueId") String queueId, @Query("q[startTime]") long startTime, @Query("q[endTime]") long endTime, @Query("q[appointmentType]") String appointmentType);
	
	/**
	 * Same parameters as absoluteAvailabilities; only the last path segment differs.
	 */
	@GET("appbooking/api/v2/queues/{queueId}/availabilities/floating")
	Call<List<LBAvailability>> floatingAvailabilities(@Path("queueId") String queueId, @Query("q[startTime]") long startTime, @Query("q[endTime]") long endTime, @Query("q[appointmentType]") String appointmentType);
	
	@POST("appbooking/api/v1/clients/{clientId}/queues/{queueId}/tickets")
	Call<LBTicket> book(@Path("clientId") String clientId, @Path("queueId") String queueId, @Body LBTicketRequest body);

	/**
	 * Same verb and URL as doneTicket; the two differ only in body type, LBTicketRequest here and
	 * LBStateRequest there.
	 */
	@PUT("appbooking/api/v1/clients/{clientId}/queues/{queueId}/tickets/{ticketId}")
	Call<LBTicket> updateTicket(@Path("clientId") String clientId, @Path("queueId") String queueId, @Path("ticketId") String ticketId, @Body LBTicketRequest body);

	@PUT("appbooking/api/v1/clients/{clientId}/queues/{queueId}/tickets/{ticketId}")
	Call<LBTicket> doneTicket(@Path("clientId") String clientId, @Path("queueId") String queueId, @Path("ticketId") String ticketId, @Body LBStateRequest body);

	/**
	 * Cancels by DELETE on the ticket URL with no body, yet still expects an LBTicket back.
	 */
	@DELETE("appbooking/api/v1/clients/{clientId}/queues/{queueId}/tickets/{ticketId}")
	Call<LBTicket> cancelTicket(@Path("clientId") String clientId, @Path("queueId") String queueId, @Path("ticketId") String ticketId);
	
	/**
	 * Lists every ticket of a client across queues, so no queue id is needed.
	 */
	@GET("appbooking/api/v1/clients/{clientId}/tickets")
	Call<List<LBTicket>> tickets(@Path("clientId") String clientId);

	@GET("appbooking/api/v1/clients/{clientId}/queues/{queueId}/tickets/{ticketId}")
	Call<LBTicket> ticket(@Path("clientId") String clientId, @Path("queueId") String queueId, @Path("ticketId") String ticketId);

	@GET("apptimetable/api/v1/queues/{queueId}")
	Call<List<LBAppointment>> timetables(@Path("queueId") String queueId, @Query("q[startTime]") long startTime, @Query("q[endTime]") long endTime);

	/**
	 * The response body is decoded as a single Long.
	 */
	@GET("appadmin/api/v1/time")
	Call<Long> serverDifference();
	
	/**
	 * Coordinates and the trainingPlaces flag go out as query values, along with the response
	 * language.
	 */
	@GET("appadmin/api/v1/places")
	Call<List<LBPlace>> places(@Query("q[lat]") double lat, @Query("q[lng]") double lng, @Query("q[trainingPlaces]") boolean trainingPlaces, @Query("lang") String lang);

	/**
	 * The trailing slash is part of the requested path.
	 */
	@GET("appadmin/api/v1/places/{placeId}/")
	Call<LBPlace> place(@Path("placeId") String placeId, @Query("lang") String lang);

	@GET("appadmin/api/v1/queues")
	Call<List<LBQueue>> queues(@Query("q[placeId]") String placeId, @Query("lang") String lang);

	/**
	 * The query name here is "include", while config uses "includes".
	 */
	@GET("appadmin/api/v1/queues/{queueId}")
	Call<LBQueue> queue(@Path("queueId") String queueId, @Query("include") String include, @Query("lang") String lang);

    @GET("appbooking/api/v2/queues/{queueId}/infos")
    Call<LBQueueInfos> queueInfos(@Path("queueId") String queueId, @Query("q[appointmentType]") String appointmentType, @Query("q[groupSize]") int groupSize);


    @GET("appbooking/api/v1/queues/{queueId}/config")
    Call<LBConfig> config(@Path("queueId") String queueId, @Query("includes") String includes);
	
	/**
	 * Shares its URL with the list overload below; this one sends a single channelId field.
	 */
	@FormUrlEncoded
	@POST("apppushrouter/api/v1/clients/{clientId}/subscriptions")
	Call<LBSubscription> subscribe(@Path("clientId") String clientId, @Field("channelId") String channelId);

	/**
	 * With a List, Retrofit sends one channelIds form pair per element.
	 */
	@FormUrlEncoded
	@POST("apppushrouter/api/v1/clients/{clientId}/subscriptions")
	Call<List<LBSubscription>> subscribe(@Path("clientId") String clientId, @Field("channelIds") List<String> channelIds);

	/**
	 * The channel to drop is chosen by query parameter, since DELETE carries no form body here.
	 */
	@DELETE("apppushrouter/api/v1/clients/{clientId}/subscriptions")
	Call<LBSubscription> unsubscribe(@Path("clientId") String clientId, @Query("q[channelId]") String channelId);

	/**
	 * The token is sent under the form field name pushId, with type and lang beside it.
	 */
	@FormUrlEncoded
	@POST("appnotificationpusher/api/v1/clients/{clientId}/pushNotificationClients")
	Call<LBDevice> savePushToken(@Path("clientId") String clientId, @Field("pushId") String pushToken, @Field("lang") String lang, @Field("type") String type);

	@GET("appsmspusher/api/v1/clients/{clientId}/phones")
	Call<List<LBDevice>> phones(@Path("clientId") String clientId);

	@FormUrlEncoded
	@POST("appsmspusher/api/v1/clients/{clientId}/phones")
	Call<LBDevice> savePhone(@Path("clientId") String clientId, @Field("phone") String phoneNumber, @Field("lang") String lang);

	/**
	 * Only the client id selects what is deleted; no phone number is sent.
	 */
	@DELETE("appsmspusher/api/v1/clients/{clientId}/phones")
	Call<LBDevice> deletePhone(@Path("clientId") String clientId);
	
    /**
     * Returns the LBDevice whose inboxId and pullDelay MessagePuller uses to fetch and to time
     * polls.
     */
    @FormUrlEncoded
    @POST("apppullpusher/api/v1/clients/{clientId}/inbox")
    Call<LBDevice> inbox(@Path("clientId") String clientId, @Field("lang") String lang);

    /**
     * Keyed by the inbox id from inbox, not by client id.
     */
    @GET("apppullpusher/api/v1/inboxes/{inboxId}/messages")
    Call<List<LBMessage>> messages(@Path("inboxId") String inboxId);


}
