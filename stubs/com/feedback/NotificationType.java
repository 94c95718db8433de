/*
 * Stand-in for the Umeng feedback SDK's NotificationType: only the value this app uses.
 */
package com.feedback;

public enum NotificationType {
	NotificationBar
}
