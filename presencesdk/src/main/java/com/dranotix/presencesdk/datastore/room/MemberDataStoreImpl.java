/*
 * Implements MemberDataStore on Room, turning each read, insert and delete-all for host and
 * Archtics member records into a Runnable passed to PresenceDataStoreFactory.launchTask, whose
 * Future is returned to the caller. Reads deliver their rows through the supplied callback rather
 * than a return value. Each task gets the database from PresenceRoomDatabase.getInstance with the
 * stored Context when it runs, and does nothing if that Context is null.
 */
package com.dranotix.presencesdk.datastore.room;

import android.content.Context;

import com.dranotix.presencesdk.datastore.MemberDataStore;
import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody.TmxArchticsMemberInfo;
import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody.TmxHostMemberInfo;
import com.dranotix.presencesdk.util.Log;

import java.util.List;
import java.util.concurrent.Future;

public class MemberDataStoreImpl implements MemberDataStore
{
    private static final String TAG = MemberDataStoreImpl.class.getSimpleName();
    /**
     * Checked when each task runs, not at construction; if it is null, writes are dropped and read
     * callbacks never fire.
     */
    Context mContext;

    /**
     * Package-private, so instances can only be created from within the room package.
     */
    MemberDataStoreImpl(Context context)
    {
        mContext = context;
    }

    @Override
    public Future<?> readHostMemberInfo(final PresenceDataStoreCallback<TmxHostMemberInfo> memberInfoCallback)
    {
        // A null callback schedules nothing and returns null, so callers must check the Future for
        // null before waiting on or cancelling it.
        if (memberInfoCallback == null)
        {
            Log.e(TAG, "callback object is null.");
            return null;
        }

        return PresenceDataStoreFactory.launchTask(new Runnable()
        {
            @Override
            public void run()
            {
                if (mContext != null)
                {
                    final PresenceRoomDatabase db = PresenceRoomDatabase.getInstance(mContext);
                    final List<TmxHostMemberInfo> memberList = db.TmxHostMemberDao().getAllMembers();
                    if (memberInfoCallback != null)
                    {
                        // Called from inside the task with the full result of getAllMembers, so it
                        // runs wherever launchTask executes the task, not necessarily on the
                        // caller's thread.
                        memberInfoCallback.onComplete(memberList);
                    }
                }
            }
        });
    }

    @Override
    public Future<?> writeHostMemberInfo(final TmxHostMemberInfo memberInfo)
    {
        // Unlike the reads, there is no argument check; memberInfo goes straight to the DAO's
        // insertMember, and conflict handling is whatever that DAO defines.
        return PresenceDataStoreFactory.launchTask(new Runnable()
        {
            @Override
            public void run()
            {
                if (mContext != null)
                {
                    final PresenceRoomDatabase db = PresenceRoomDatabase.getInstance(mContext);
                    db.TmxHostMemberDao().insertMember(memberInfo);
                }

            }
        });
    }

    @Override
    public Future<?> deleteAllHostMemberInfo()
    {
        // This class imposes no order between tasks, so waiting on the returned Future is how a
        // caller makes sure the delete finished before launching a later write.
        return PresenceDataStoreFactory.launchTask(new Runnable()
        {
            @Override
            public void run()
            {
                if (mContext != null)
                {
                    final PresenceRoomDatabase db = PresenceRoomDatabase.getInstance(mContext);
                    db.TmxHostMemberDao().deleteAllMembers();
                }
            }
        });
    }

    @Override
    public Future<?> readArchticsMemberInfo(final PresenceDataStoreCallback<TmxArchticsMemberInfo> memberInfoCallback)
    {
        // Same contract as readHostMemberInfo: a null callback means no task and a null Future.
        if (memberInfoCallback == null)
        {
            Log.e(TAG, "callback object is null.");
            return null;
        }

        return PresenceDataStoreFactory.launchTask(new Runnable()
        {
            @Override
            public void run()
            {
                if (mContext != null)
                {
                    final PresenceRoomDatabase db = PresenceRoomDatabase.getInstance(mContext);
                    final List<TmxArchticsMemberInfo> list = db.TmxArchticsMemberDao().getAllMembers();
                    if (memberInfoCallback != null)
                    {
                        memberInfoCallback.onComplete(list);
                    }
                }
            }
        });
    }

    @Override
    public Future<?> writeArchticsMemberInfo(final TmxArchticsMemberInfo memberInfo)
    {
        // Inserts through the Archtics DAO and otherwise follows writeHostMemberInfo.
        return PresenceDataStoreFactory.launchTask(new Runnable()
        {
            @Override
            public void run()
            {
                if (mContext != null)
                {
                    final PresenceRoomDatabase db = PresenceRoomDatabase.getInstance(mContext);
                    db.TmxArchticsMemberDao().insertMember(memberInfo);
                }
            }
        });
    }

    @Override
    public Future<?> deleteAllArchticsMemberInfo()
    {
        // Clears every Archtics member row; as with the host delete, wait on the Future if a later
        // write must come after it.
        return PresenceDataStoreFactory.launchTask(new Runnable()
        {
            @Override
            public void run()
            {
                if (mContext != null)
                {
                    final PresenceRoomDatabase db = PresenceRoomDatabase.getInstance(mContext);
                    db.TmxArchticsMemberDao().deleteAllMembers();
                }
            }
        });
    }
}
