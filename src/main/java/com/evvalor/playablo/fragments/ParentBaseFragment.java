/*
 * Listens on the app's local broadcast bus for two actions, a child switch and a child being added
 * or removed, and forwards each to an abstract hook that subclasses implement. Receivers are
 * registered in onCreate and unregistered in onDestroy, so the hooks run only between those
 * callbacks and only while the fragment has an activity.
 */
package com.evvalor.playablo.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class ParentBaseFragment extends BaseFragment {
  /**
   * Senders must use these exact action strings, because the filters in onCreate match on them.
   */
  public static final String BROADCAST_CHILD_SWITCH = "child.switched.receiver";
  public static final String BROADCAST_CHILD_ADDED_REMOVED = "child.added.removed";

  private BroadcastReceiver childSwitchReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context,
        final Intent intent) {
      // Skips the hook when the fragment has no activity, so subclasses can assume an attached
      // activity.
      if (getActivity() != null) {
        onChildSwitched();
      }
    }
  };

  private BroadcastReceiver childAddedRemovedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context,
        final Intent intent) {
      if (getActivity() != null) {
        onChildAddedOrRemoved();
      }
    }
  };

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Each receiver gets its own filter, so one action never triggers the other hook.
    final IntentFilter intentFilter = new IntentFilter(BROADCAST_CHILD_SWITCH);
    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(childSwitchReceiver, intentFilter);

    final IntentFilter intentFilterCA = new IntentFilter(BROADCAST_CHILD_ADDED_REMOVED);
    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(childAddedRemovedReceiver, intentFilterCA);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregisters the same instances registered in onCreate, and relies on getActivity still
    // supplying a context for the manager.
    LocalBroadcastManager.getInstance(getActivity())
            .unregisterReceiver(childSwitchReceiver);
    LocalBroadcastManager.getInstance(getActivity())
            .unregisterReceiver(childAddedRemovedReceiver);
  }


  /**
   * Invoked from the receivers above whenever a matching broadcast arrives.
   */
  public abstract void onChildSwitched();
  public abstract void onChildAddedOrRemoved();
}
