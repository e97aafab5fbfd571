/*
 * Push server host and path that BFService joins into its poll URL, plus the notification id it
 * reuses.
 */
package com.zalvitro.bf;

public class BFConfig {

	public static String SERVER_IP = "game-api.example";
	public static String GET_GAME_PUSH = "/game.push";
	
	public static int NOTIFICATION_ID = 1;
	
}
