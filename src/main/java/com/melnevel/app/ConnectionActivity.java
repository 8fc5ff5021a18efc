/*
 * Activity whose whole behavior is inherited from VertexlyLauncherActivity, since its body is
 * empty.
 */
package com.melnevel.app;

public final class ConnectionActivity extends VertexlyLauncherActivity {}
