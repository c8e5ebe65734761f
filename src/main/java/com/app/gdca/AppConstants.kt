/*
 * Central constants for the app: log tag, preference file name, notification type strings, server
 * endpoints and integer codes. Every API endpoint is built from URL_BASE, which is built from
 * URL_BASE_IMAGE, so the gdca.server property moves all of them together. The chat socket address
 * is read from its own gdca.socket property.
 */
package com.app.gdca

object AppConstants
{
    internal const val DEBUG = true
    internal const val DEBUG_TAG = "IDM"
    const val DEVICE_TYPE = "android"

    const val PREFS_FILE_NAME_PARAM = "IDM.PREF"
    const val NOTIFICATION_APPROVAL = "Approval"
    const val NOTIFICATION_PRODUCT_APPROVAL = "ProductApproved"
    const val NOTIFICATION_CHAIRPRSN_APPROVAL = "ChairpersonApproval"
    const val NOTIFICATION_EXECUTIVE_APPROVAL = "ExecutiveApproval"
    const val NOTIFICATION_CHAT = "chat"
    const val NOTIFICATION_POST = "postNotification"

    // The server's address is a setting (system property gdca.server), defaulting to the address below
    val URL_BASE_IMAGE: String = System.getProperty("gdca.server", "http://203.0.113.10")
    val URL_BASE = "$URL_BASE_IMAGE/api/"

    val URL_USER_SIGNUP = URL_BASE + "auth/signup"
    val URL_MEMBER_SIGNUP = URL_BASE + "auth/membersignup"
    val URL_ADD_POST = URL_BASE + "addpost"
    val URL_EDIT_POST = URL_BASE + "editpost"
    val URL_EDIT_PROFILE = URL_BASE + "editprofile"

    val URL_CHAT_SOCKET: String = System.getProperty("gdca.socket", "http://203.0.113.10:8898")

    // Conversation type codes.
    const val CONVERSATION_USER = 0
    const val CONVERSATION_SOCIAL_CHAT = 2

    // Distinct screen codes from 1 to 11.
    const val LOAD_PROFILE = 2
    const val LOAD_POSTING = 1
    const val LOAD_APPROVAL = 3
    const val LOAD_MESSAGE = 4
    const val LOAD_GRAY_LIST = 5
    const val LOAD_SOCIAL_CHAT = 6
    const val LOAD_SUBSCRIPTION = 7
    const val LOAD_SETTINGS = 8
    const val LOAD_CONTACT_US = 9
    const val LOAD_DIRECTORY = 10
    const val LOAD_TUTORIAL_VIDEO = 11

    // Product category codes from 1 to 8.
    const val SMALL_DIAMOND = 1
    const val MID_DIAMOND = 2
    const val LARGE_DIAMOND = 3
    const val CVD = 4
    const val CLOSEOUT = 5
    const val COLOR_STONE = 6
    const val JEWELLERY = 7
    const val OTHER = 8
}
