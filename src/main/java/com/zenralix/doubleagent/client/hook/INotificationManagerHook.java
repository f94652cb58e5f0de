/*
 * Intercepts calls on the notification service binder so that a plugin package's notifications and
 * channels are posted under the host's own package. registerMethodHooks maps binder method names
 * to handlers. Most handlers rewrite arguments in beforeInvoke, replacing the caller's package
 * with the host's and mapping ids and tags through LocalActivityService records; some also rewrite
 * the result in afterInvoke. Channel and group ids, names and groups get the plugin app's label
 * (pluginAppName) as a prefix on the way in and have it stripped on the way out, so a plugin sees
 * its own unprefixed channels. The enqueue handlers keep the caller's id in fields between
 * beforeInvoke and afterInvoke so they can undo the id remap.
 */
package com.zenralix.doubleagent.client.hook;

import Reflection.android.content.ParceledListSliceJellyBeanMR2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IInterface;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.LocalActivityService;
import com.zenralix.doubleagent.client.LocalNotificationService;
import com.zenralix.doubleagent.client.LocalPackageService;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.service.DANotificationRecord;
import com.zenralix.doubleagent.service.DAPackage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class INotificationManagerHook extends BinderHook {

	public static final String SERVICE_NAME = Context.NOTIFICATION_SERVICE;
	/**
	 * Label of the plugin app, used as the prefix by every channel handler. It is static, so all
	 * instances share whatever label the most recent constructor loaded.
	 */
	private static String pluginAppName;

	protected INotificationManagerHook(Context context, IInterface oldInterface) {
		super(context, oldInterface, SERVICE_NAME);
		try {
			// Looks up the init package's label through the host's package manager. If the lookup
			// fails, the exception is swallowed and pluginAppName keeps its previous value, which
			// is null before any lookup succeeds.
			ApplicationInfo pluginApp = context.getPackageManager().getApplicationInfo(DAClient.getInitPackage(), 0);
			pluginAppName = pluginApp.loadLabel(context.getPackageManager()).toString();
		} catch (Exception e) {
		}
	}

	@Override
	protected void registerMethodHooks() {
		// Keys are binder method names. enqueueNotificationWithTagPriority reuses the
		// enqueueNotificationWithTag handler because that handler finds its arguments relative to
		// the Notification, not by fixed position.
		mHandlers.put("enqueueNotification", new enqueueNotification());
		mHandlers.put("cancelNotification", new cancelNotification());
		mHandlers.put("cancelAllNotifications", new cancelAllNotifications());
		mHandlers.put("enqueueToast", HookedMethodHandler.createPluginToHostMapper());
		mHandlers.put("cancelToast", HookedMethodHandler.createPluginToHostMapper());
		mHandlers.put("enqueueNotificationWithTag", new enqueueNotificationWithTag());
		mHandlers.put("enqueueNotificationWithTagPriority", new enqueueNotificationWithTag());
		mHandlers.put("cancelNotificationWithTag", new cancelNotificationWithTag());
		mHandlers.put("areNotificationsEnabledForPackage", HookedMethodHandler.createPluginToHostMapper());
		// removeEdgeNotification is registered only when Build.BRAND or Build.MANUFACTURER matches
		// the literal checked here, ignoring case.
		if ("samsung".equalsIgnoreCase(android.os.Build.BRAND)
				|| "samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
			mHandlers.put("removeEdgeNotification", HookedMethodHandler.createPluginToHostMapper());
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mHandlers.put("areNotificationsEnabled", HookedMethodHandler.createPluginToHostMapper());
		}
		if (Build.VERSION.SDK_INT >= 23) {
			mHandlers.put("getAppActiveNotifications", new INotificationManagerHook.getAppActiveNotifications());
		}
		// The channel handlers are registered only above API 25, where NotificationChannel exists;
		// getAppActiveNotifications is registered from API 23.
		if (Build.VERSION.SDK_INT > 25) {
			mHandlers.put("createNotificationChannels", new INotificationManagerHook.createNotificationChannels());
			mHandlers.put("createNotificationChannelGroups",
					new INotificationManagerHook.createNotificationChannelGroups());
			mHandlers.put("getNotificationChannelGroups",
					new INotificationManagerHook.getNotificationChannelGroups());
			mHandlers.put("getNotificationChannels", new INotificationManagerHook.getNotificationChannels());
			mHandlers.put("getNotificationChannel", new INotificationManagerHook.getNotificationChannel());
			mHandlers.put("deleteNotificationChannelGroup",
					new INotificationManagerHook.deleteNotificationChannelGroup());
			mHandlers.put("deleteNotificationChannel", new INotificationManagerHook.deleteNotificationChannel());
		}
	}

	@Override
	protected boolean shouldRegisterHooks() {
		return true;
	}

	static class enqueueNotification extends HookedMethodHandler {

		/**
		 * id holds the caller's id and newId holds the id actually sent, which differs when a
		 * record remaps it. Both fields live on the handler instance and carry state from
		 * beforeInvoke to afterInvoke.
		 */
		private int id;
		private int newId;

		private enqueueNotification() {
		}

		@Override
		protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
			// Acts only on the package, Integer id, Notification argument shape; any other call
			// goes to the base handler untouched.
			if (args != null && args[0] instanceof String && args[1] instanceof Integer
					&& args[2] instanceof Notification) {
				final String pkg = (String) args[0];
				id = (Integer) args[1];
				newId = id;
				Notification notification = (Notification) args[2];
				// The caller's package is kept in pkg before args[0] becomes the host package,
				// because every lookup below is keyed on the plugin's name.
				args[0] = context.getPackageName();
				if (notification != null) {
					// MANAGE_NOTIFICATIONS chooses between rebuilding the notification and fixing
					// it up with its id. Either way, the Oreo adjustment runs on the result and
					// replaces it only when it returns non-null.
					if (Configuration.MANAGE_NOTIFICATIONS) {
						args[2] = LocalNotificationService.rebuildNotification(context, pkg, (Notification) args[2],
								false);
					} else {
						args[2] = LocalNotificationService.fixNotification(context, pkg, id, null, notification, false);
					}
					Notification notification1 = LocalActivityService.getInstance()
							.modifyNotificationForOreo(DAClient.getInitPackage(), (Notification) args[2]);
					if (notification1 != null) {
						args[2] = notification1;
					}
				}
				// notificationState picks the path. With no configuration or state 0, the
				// notification is posted normally. State 1 swaps in the no-disturb version. Any
				// other value returns a faked result holding the caller's id, before any record is
				// made.
				DAPackage packageConfiguration = LocalPackageService.getInstance().getPackageConfiguration(pkg);
				if (packageConfiguration != null && packageConfiguration.notificationState != 0) {
					if (packageConfiguration.notificationState != 1) {
						setFakedResult(new int[] { id });
						return true;
					}
					args[2] = LocalNotificationService.noDistrubNotification((Notification) args[2]);
					// The record maps the plugin's id to the id the host posts with. For example,
					// with caller id 7 and record id 42, args[1] and newId become 42 while id
					// stays 7.
					DANotificationRecord record = LocalActivityService.getInstance().getNotification(pkg, id, null,
							(Notification) args[2], null, null);
					if (record != null) {
						args[1] = record.id;
						newId = record.id;
					}

				} else {
					DANotificationRecord record = LocalActivityService.getInstance().getNotification(pkg, id, null,
							(Notification) args[2], null, null);
					if (record != null) {
						args[1] = record.id;
						newId = record.id;
					}
				}

				// With managed notifications, or when system mode is 1, the call ends here with
				// the caller's id as the faked result, after the record above is registered.
				if (Configuration.MANAGE_NOTIFICATIONS) {
					setFakedResult(new int[] { id });
					return true;
				} else if (LocalActivityService.getInstance().getSystemMode() == 1) {
					setFakedResult(new int[] { id });
					return true;
				}
			}
			return super.beforeInvoke(who, method, args, context);
		}

		@Override
		protected Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
			if (args != null) {
				// Undoes the remap in the first int[] argument. If the service wrote back 42
				// (newId), the caller sees 7 again; any other value passes through unchanged.
				int idsIndex = findFirstInArgs(args, int[].class, 0);
				if (idsIndex > 0) {
					int[] ids = (int[]) args[idsIndex];
					if (ids != null && ids.length > 0) {
						if (ids[0] == newId) {
							ids[0] = id;
						}
					}
				}
			}
			return super.afterInvoke(who, method, args, result, context);
		}
	}

	static class enqueueNotificationWithTag extends HookedMethodHandler {

		private int id;
		private int newId;

		private enqueueNotificationWithTag() {
		}

		@Override
		protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
			if (args != null) {
				// Tag and id are read at index-2 and index-1 relative to the Notification, so the
				// leading package arguments need no fixed positions; index must be above 0.
				int index = findFirstInArgs(args, Notification.class, 0);
				if (index > 0) {
					String tag = (String) args[index - 2];
					id = (Integer) args[index - 1];
					newId = id;
					Notification notification = (Notification) args[index];
					// pkg is read from args[0] before args[0] is overwritten at the end of the
					// method.
					String pkg = (String) args[0];
					if (notification != null) {
						if (Configuration.MANAGE_NOTIFICATIONS) {
							args[index] = LocalNotificationService.rebuildNotification(context, pkg,
									notification, false);
						} else {
							args[index] = LocalNotificationService.fixNotification(context, pkg, id, tag,
									notification, false);
						}
						// When the host package name contains the literal checked here, the
						// caller's package and the init package are stored in the passed
						// notification's extras, which exist only from KitKat.
						if (context.getPackageName().contains("com.vapp.aide.intl")) {
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
								notification.extras.putString("subAppName", (String)args[0]);
								notification.extras.putString("bbry.clone.package", DAClient.getInitPackage());
							}
						}

						Notification notification1 = LocalActivityService.getInstance()
								.modifyNotificationForOreo(DAClient.getInitPackage(), (Notification) args[index]);
						if (notification1 != null) {
							args[index] = notification1;
						}
					}
					// Same notificationState rule as in enqueueNotification, except that both tag
					// and id are taken from the record.
					DAPackage packageConfiguration = LocalPackageService.getInstance().getPackageConfiguration(pkg);
					if (packageConfiguration != null && packageConfiguration.notificationState != 0) {
						if (packageConfiguration.notificationState != 1) {
							setFakedResult(new int[] { id });
							return true;
						}
						args[index] = LocalNotificationService.noDistrubNotification((Notification) args[index]);
						DANotificationRecord record = LocalActivityService.getInstance().getNotification(pkg, id,
								tag, (Notification) args[index], null, null);
						if (record != null) {
							args[index - 2] = record.tag;
							args[index - 1] = record.id;
							newId = record.id;
						}

					} else {
						DANotificationRecord record = LocalActivityService.getInstance().getNotification(pkg, id, tag,
								(Notification) args[index], null, null);
						if (record != null) {
							args[index - 2] = record.tag;
							args[index - 1] = record.id;
							newId = record.id;
						}
					}

					if (Configuration.MANAGE_NOTIFICATIONS) {
						setFakedResult(new int[] { id });
						return true;
					} else if (LocalActivityService.getInstance().getSystemMode() == 1) {
						setFakedResult(new int[] { id });
						return true;
					}
				}
				// Reached only when no faked result was returned. From API 18 the second argument
				// is also a package name, so both leading slots get the host package.
				if (Build.VERSION.SDK_INT >= 18) {
					args[1] = context.getPackageName();
				}
				args[0] = context.getPackageName();
			}
			return super.beforeInvoke(who, method, args, context);
		}

		@Override
		protected Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
			if (args != null) {
				// Same id restore as in enqueueNotification, keyed on the newId saved by this
				// handler.
				int idsIndex = findFirstInArgs(args, int[].class, 0);
				if (idsIndex > 0) {
					int[] ids = (int[]) args[idsIndex];
					if (ids != null && ids.length > 0) {
						if (ids[0] == newId) {
							ids[0] = id;
						}
					}
				}
			}
			return super.afterInvoke(who, method, args, result, context);
		}
	}

	static class cancelNotification extends HookedMethodHandler {

		private cancelNotification() {
		}

		@Override
		protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
			if (args != null && args.length > 1 && args[0] instanceof String && args[1] instanceof Integer) {
				String pkg = (String) args[0];
				int id = (Integer) args[1];
				// Replaces the package with the host's, drops the local record, and sends the
				// posted id. If no record exists, the original id is sent unchanged.
				args[0] = context.getPackageName();
				DANotificationRecord record = LocalActivityService.getInstance().cancelNotification(pkg, id, null);
				if (record != null) {
					args[1] = record.id;
				}
			}
			return super.beforeInvoke(who, method, args, context);
		}
	}

	static class cancelNotificationWithTag extends HookedMethodHandler {

		private cancelNotificationWithTag() {
		}

		@Override
		protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
			if (args != null && args.length > 2 && args[0] instanceof String
					&& (args[1] == null || args[1] instanceof String) && args[2] instanceof Integer) {
				String pkg = (String) args[0];
				String tag = (String) args[1];
				int id = (Integer) args[2];
				args[0] = context.getPackageName();
				// Tag and id both come from the record, since enqueue may have replaced either of
				// them.
				DANotificationRecord record = LocalActivityService.getInstance().cancelNotification(pkg, id, tag);
				if (record != null) {
					args[1] = record.tag;
					args[2] = record.id;
					// When Build.MANUFACTURER matches the literal checked here, a successful
					// cancel also reports the plugin package with a zero count.
					if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
						LocalActivityService.getInstance().reportBadgerPackage(DAClient.getVUid(), pkg, null, 0);
					}
				}
			}
			return super.beforeInvoke(who, method, args, context);
		}
	}

	static class cancelAllNotifications extends HookedMethodHandler {

		private cancelAllNotifications() {
		}

		@Override
		protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0 && args[0] instanceof String) {
				String pkg = (String) args[0];
				// Clears only this plugin's local records and answers with a faked null result
				// instead of deferring to the base handler.
				LocalActivityService.getInstance().clearNotifications(pkg);
				setFakedResult(null);
				return true;
			}
			return super.beforeInvoke(who, method, args, context);
		}
	}

	/**
	 * Strips the plugin prefix from a channel's group, name and id. Only the leading occurrence is
	 * removed. With prefix "Foo", "Foomain" becomes "main". Returns
	 * null if reflection fails, so callers can fall back to the unmodified channel.
	 */
	private static NotificationChannel modifyGetNotificationChannel(String pluginAppName, Field getChannelIdField,
			NotificationChannel channel) {
		try {
			if (!TextUtils.isEmpty(channel.getGroup()) && channel.getGroup().startsWith(pluginAppName)) {
				channel.setGroup(channel.getGroup().substring(pluginAppName.length()));
			}
			if (!TextUtils.isEmpty(channel.getName()) && channel.getName().toString().startsWith(pluginAppName)) {
				channel.setName(channel.getName().toString().substring(pluginAppName.length()));
			}
			if (!TextUtils.isEmpty(channel.getId()) && channel.getId().startsWith(pluginAppName)) {
				// The channel id has no public setter, so it is written through the field unlocked
				// by getChannelIdField.
				getChannelIdField.set(channel, channel.getId().substring(pluginAppName.length()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			channel = null;
		}
		return channel;
	}

	/**
	 * Unwraps the ParceledListSlice at args[checkNumber], prefixes each group's id, name and
	 * channels, and writes a fresh slice back. An empty list leaves args unchanged. A reflection
	 * failure is printed and also leaves args unchanged, though groups already handled stay
	 * modified in place.
	 */
	private static void modifyCreateNotificationChannelGroups(Context context, Object[] args, int checkNumber) {
		try {
			List<NotificationChannelGroup> list = (List) Reflection.android.content.ParceledListSliceJellyBeanMR2.getList
					.invoke(args[checkNumber]);
			List<NotificationChannelGroup> newlist = new ArrayList<>();

			// Both fields are unlocked once per call and reused for every group and channel.
			Field mId = getChannelGroupIdField();
			Field channelId = getChannelIdField();
			for (NotificationChannelGroup group : list) {

				// Prefixing is skipped for values that already start with pluginAppName. With
				// label Chat, id alerts becomes Chatalerts, and Chatalerts stays as it is.
				if (!TextUtils.isEmpty(group.getId()) && !group.getId().startsWith(pluginAppName)) {
					mId.set(group, pluginAppName + group.getId());
				}
				if (!TextUtils.isEmpty(group.getName())
						&& !group.getName().toString().startsWith(pluginAppName)) {
					String newName = pluginAppName + group.getName().toString();
					Reflection.android.app.NotificationChannelGroup.mName.set(group,newName);
				}
				List<NotificationChannel> newChannels = modifyCreateNotificationChannels(pluginAppName, channelId,
						group.getChannels());
				// mChannels is replaced with the prefixed list so the group carries the prefixed
				// channels.
				Reflection.android.app.NotificationChannelGroup.mChannels.set(group, newChannels);
				newlist.add(group);

			}
			if (newlist.size() > 0) {
				args[checkNumber] = Reflection.android.content.ParceledListSliceJellyBeanMR2.ctor.newInstance(newlist);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * NotificationChannel.mId is final. Clearing the FINAL bit in Field's accessFlags lets
	 * Field.set write it; without that, the write would throw IllegalAccessException.
	 */
	private static Field getChannelIdField() throws Exception {
		Field mId = NotificationChannel.class.getDeclaredField("mId");
		Field accessFlagsField = Field.class.getDeclaredField("accessFlags");
		accessFlagsField.setAccessible(true);
		accessFlagsField.setInt(mId, mId.getModifiers() & ~Modifier.FINAL);
		mId.setAccessible(true);
		return mId;
	}

	/**
	 * Same technique for NotificationChannelGroup.mId, so group ids can be rewritten in place.
	 */
	private static Field getChannelGroupIdField() throws Exception {
		Field mId = NotificationChannelGroup.class.getDeclaredField("mId");
		Field accessFlagsField = Field.class.getDeclaredField("accessFlags");
		accessFlagsField.setAccessible(true);
		accessFlagsField.setInt(mId, mId.getModifiers() & ~Modifier.FINAL);
		mId.setAccessible(true);
		return mId;
	}

	/**
	 * Mutates each channel in place and returns them in a new list with the same size and order.
	 * Name and group use public setters; only the id needs the unlocked field.
	 */
	private static List<NotificationChannel> modifyCreateNotificationChannels(String pluginAppName, Field channelId,
			List<NotificationChannel> list) throws Exception {
		List<NotificationChannel> newlist = new ArrayList<>();
		for (NotificationChannel channel : list) {
			if (!TextUtils.isEmpty(channel.getName())
					&& !channel.getName().toString().startsWith(pluginAppName)) {
				channel.setName(pluginAppName + channel.getName());
			}
			if (!TextUtils.isEmpty(channel.getGroup()) && !channel.getGroup().startsWith(pluginAppName)) {
				channel.setGroup(pluginAppName + channel.getGroup());
			}
			if (!TextUtils.isEmpty(channel.getId()) && !channel.getId().startsWith(pluginAppName)) {
				channelId.set(channel, pluginAppName + channel.getId());
			}
			newlist.add(channel);
		}
		return newlist;
	}

	static class createNotificationChannels extends HookedMethodHandler {

		private createNotificationChannels() {
		}

		@Override
		protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
			// args[1] is the ParceledListSlice of channels. It is rebuilt only when the prefixed
			// list is non-empty. A failure leaves the original slice, whose channels may already
			// be partly prefixed.
			if (args != null && args.length > 1) {
				if ((args[0] instanceof String)) {
					args[0] = context.getPackageName();
				}
				try {
					List list = Reflection.android.content.ParceledListSliceJellyBeanMR2.getList
							.invoke(args[1]);
					List newlist = INotificationManagerHook.modifyCreateNotificationChannels(pluginAppName,
							getChannelIdField(), list);
					if (newlist.size() > 0) {
						args[1] = Reflection.android.content.ParceledListSliceJellyBeanMR2.ctor.newInstance(newlist);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return super.beforeInvoke(who, method, args, context);
		}
	}

	static class createNotificationChannelGroups extends HookedMethodHandler {

		private createNotificationChannelGroups() {
		}

		@Override
		protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
			if (args != null && args.length > 1) {
				if ((args[0] instanceof String)) {
					args[0] = context.getPackageName();
				}
				modifyCreateNotificationChannelGroups(context, args, 1);
			}
			return super.beforeInvoke(who, method, args, context);
		}
	}

	static class getAppActiveNotifications extends HookedMethodHandler {

		/**
		 * Set in beforeInvoke only when args[0] is a plugin package. afterInvoke uses it to look
		 * up records and rewrite each entry.
		 */
		String packageName = null;

		private getAppActiveNotifications() {
		}

		@Override
		protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0 && (args[0] instanceof String)) {
				if (LocalPackageService.getInstance().isPluginPackage((String) args[0])) {
					packageName = (String) args[0];
					args[0] = context.getPackageName();
				}
			}
			return super.beforeInvoke(who, method, args, context);
		}

		@Override
		protected Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
			// Keeps a StatusBarNotification only if LocalActivityService has a record for its
			// posted id and tag; entries without a record are dropped.
			if (result != null) {
				List<StatusBarNotification> result_notifications = new ArrayList<>();
				List<StatusBarNotification> notifications = Reflection.android.content.ParceledListSliceJellyBeanMR2.getList
						.invoke(result);
				for (int i = 0; i < notifications.size(); i++) {
					StatusBarNotification sbn = notifications.get(i);
					if (sbn != null) {
						DANotificationRecord realNotification = LocalActivityService.getInstance()
								.getRealNotificationInfo(sbn.getId(), sbn.getTag(), packageName);
						if (realNotification == null) {
							continue;
						}
						try {
							// Rewrites the private pkg, id and tag fields so the plugin sees its
							// own package and its original id and tag. If the reflection fails,
							// the entry is kept with the host values.
							if (packageName != null) {
								Field fNoti = sbn.getClass().getDeclaredField("pkg");
								fNoti.setAccessible(true);
								fNoti.set(sbn, packageName);
								Field id = sbn.getClass().getDeclaredField("id");
								id.setAccessible(true);
								id.set(sbn, realNotification.id);
								Field tag = sbn.getClass().getDeclaredField("tag");
								tag.setAccessible(true);
								tag.set(sbn, realNotification.tag);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						result_notifications.add(sbn);
					}
				}
				// A new slice is returned even when every entry was filtered out.
				result = Reflection.android.content.ParceledListSliceJellyBeanMR2.ctor
						.newInstance(result_notifications);
			}
			return super.afterInvoke(who, method, args, result, context);
		}
	}

	static class getNotificationChannels extends HookedMethodHandler {

		private getNotificationChannels() {
		}

		@Override
		protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
			// Queries the host package's channels; afterInvoke then keeps only those carrying this
			// plugin's prefix.
			if (args != null && args.length > 0 && (args[0] instanceof String)) {
				args[0] = context.getPackageName();
			}
			return super.beforeInvoke(who, method, args, context);
		}

		@Override
		protected Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
			try {
				List<NotificationChannel> channelslist = Reflection.android.content.ParceledListSliceJellyBeanMR2.getList
						.invoke(result);
				List<NotificationChannel> newChannelslist = new ArrayList<>();
				Field getChannelId = getChannelIdField();
				for (NotificationChannel channel : channelslist) {
					// Only channels carrying this plugin's prefix are returned, with the prefix
					// stripped. If none match, an empty list is returned.
					if (channel.getId().startsWith(pluginAppName)) {
						// If stripping the prefix fails, the channel is kept with its prefixed
						// values rather than dropped.
						NotificationChannel modifychannel = modifyGetNotificationChannel(pluginAppName, getChannelId,
								channel);
						if (modifychannel != null) {
							newChannelslist.add(modifychannel);
						} else {
							newChannelslist.add(channel);
						}
					}

				}
				if (channelslist != null) {
					return Reflection.android.content.ParceledListSliceJellyBeanMR2.ctor
							.newInstance(newChannelslist);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return super.afterInvoke(who, method, args, result, context);
		}
	}

	static class getNotificationChannelGroups extends HookedMethodHandler {

		private getNotificationChannelGroups() {
		}

		@Override
		protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0 && (args[0] instanceof String)) {
				args[0] = context.getPackageName();
			}
			return super.beforeInvoke(who, method, args, context);
		}

		@Override
		protected Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
			try {
				List<NotificationChannelGroup> list = Reflection.android.content.ParceledListSliceJellyBeanMR2.getList
						.invoke(result);
				List<NotificationChannelGroup> newlist = new ArrayList<>();

				Field mId = getChannelGroupIdField();
				Field channelId = getChannelIdField();
				for (NotificationChannelGroup group : list) {
					// Keeps only groups whose id carries the prefix, then strips the prefix from
					// the id and name. Channels whose stripping fails are left out, unlike
					// getNotificationChannels, which keeps them unmodified.
					if (!TextUtils.isEmpty(group.getId()) && group.getId().startsWith(pluginAppName)) {

						if (!TextUtils.isEmpty(group.getId()) && group.getId().startsWith(pluginAppName)) {
							mId.set(group, group.getId().substring(pluginAppName.length()));
						}
						if (!TextUtils.isEmpty(group.getName())
								&& group.getName().toString().startsWith(pluginAppName)) {
							String newName = group.getName().toString().substring(pluginAppName.length());
							Reflection.android.app.NotificationChannelGroup.mName.set(group,newName);
						}
						List<NotificationChannel> channels = group.getChannels();
						List<NotificationChannel> newChannelslist = new ArrayList<>();
						for (NotificationChannel channel : channels) {

							NotificationChannel modifychannel = modifyGetNotificationChannel(pluginAppName,
									channelId, channel);
							if (modifychannel != null) {
								newChannelslist.add(modifychannel);
							}

						}
						// The group's channel list is replaced with the stripped channels before
						// the group is added.
						Reflection.android.app.NotificationChannelGroup.mChannels.set(group, newChannelslist);
						newlist.add(group);

					}
				}
				if (list != null) {
					return Reflection.android.content.ParceledListSliceJellyBeanMR2.ctor.newInstance(newlist);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return super.afterInvoke(who, method, args, result, context);
		}
	}

	static class getNotificationChannel extends HookedMethodHandler {

		private getNotificationChannel() {
		}

		@Override
		protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0) {
				if ((args[0] instanceof String)) {
					args[0] = context.getPackageName();
				}
				try {
					// Channel ids are stored with the prefix, so the lookup id gets it too. This
					// uses the same startsWith check that the delete handlers use.
					String id = (String) args[1];
					if (!TextUtils.isEmpty(id) && !id.startsWith(pluginAppName)) {
						args[1] = pluginAppName + id;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return super.beforeInvoke(who, method, args, context);
		}

		@Override
		protected Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
			// Strips the prefix from the returned channel, so with label Chat a lookup for alerts
			// is sent as Chatalerts and comes back with id alerts. A null result or failed
			// reflection falls through to the base handler with the result unchanged.
			if (result != null) {
				try {
					Field getChannelId = getChannelIdField();
					NotificationChannel modifychannel = modifyGetNotificationChannel(pluginAppName, getChannelId,
							(NotificationChannel) result);
					if (modifychannel != null) {
						result = modifychannel;
						return result;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			return super.afterInvoke(who, method, args, result, context);
		}
	}

	static class deleteNotificationChannelGroup extends HookedMethodHandler {

		private deleteNotificationChannelGroup() {
		}

		@Override
		protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0) {
				if ((args[0] instanceof String)) {
					args[0] = context.getPackageName();
				}
				try {
					// args[1] is the group id, prefixed as on creation so the delete targets the
					// stored group. A non-String value throws ClassCastException, which is caught
					// and leaves args[1] as it is.
					String id = (String) args[1];
					if (!TextUtils.isEmpty(id) && !id.startsWith(pluginAppName)) {
						args[1] = pluginAppName + id;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return super.beforeInvoke(who, method, args, context);
		}
	}

	static class deleteNotificationChannel extends HookedMethodHandler {

		private deleteNotificationChannel() {
		}

		@Override
		protected boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
			if (args != null && args.length > 0) {
				if ((args[0] instanceof String)) {
					args[0] = context.getPackageName();
				}
				try {
					// The channel id is prefixed the same way; for example, alerts becomes
					// Chatalerts when pluginAppName is Chat.
					String id = (String) args[1];
					if (!TextUtils.isEmpty(id) && !id.startsWith(pluginAppName)) {
						args[1] = pluginAppName + id;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return super.beforeInvoke(who, method, args, context);
		}
	}
}
