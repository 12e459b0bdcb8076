/*
 * Checks how RemoteJobsCache turns each job ID list from the target into the jobs newly added, and
 * keeps properties already read for jobs that stay listed.
 */
package com.hp.lpp.message.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RemoteJobsCacheTest {

    /**
     * Narrows int literals to short job IDs, so tests can write ids(3, 2).
     */
    private static List<Short> ids(int... ids) {
        List<Short> list = new ArrayList<>();
        for (int id : ids) {
            list.add((short) id);
        }
        return list;
    }

    /**
     * Job IDs in allJobs order, which the tests compare with the list last passed to setJobIds.
     */
    private static List<Short> cachedIds(RemoteJobsCache cache) {
        List<Short> list = new ArrayList<>();
        for (JobProperty job : cache.allJobs()) {
            list.add(job.getJobID());
        }
        return list;
    }

    @Test
    public void newJobsAreReportedOnceAndUnlistedJobsDropOut() {
        RemoteJobsCache cache = new RemoteJobsCache();
        List<JobProperty> added = cache.updateJobList(ids(1, 2)).getAddedJobs();
        assertEquals(2, added.size());
        assertEquals(1, added.get(0).getJobID());

        // Properties for job 2, stored as if read from the target, so the test can check that a
        // later list keeps this same object.
        JobProperty read = new JobProperty();
        read.setJobID((short) 2);
        read.setNumCopies((byte) 3);
        cache.addOrUpdateJob(read);

        // Job 2 is already cached, so only job 3 counts as added.
        added = cache.updateJobList(ids(3, 2)).getAddedJobs();
        assertEquals(1, added.size());
        assertEquals(3, added.get(0).getJobID());
        cache.setJobIds(ids(3, 2));
        assertEquals(ids(3, 2), cachedIds(cache));
        // The properties read earlier survive the new list; job 1 is gone.
        assertSame(read, new ArrayList<>(cache.allJobs()).get(1));
        assertEquals(0, cache.updateJobList(ids(3, 2)).getAddedJobs().size());
    }

    @Test
    public void removedJobComesBackAsNewOnlyIfListedAgain() {
        RemoteJobsCache cache = new RemoteJobsCache();
        cache.updateJobList(ids(7, 8));
        cache.removeJob((short) 7);
        assertEquals(ids(8), cachedIds(cache));
        // Job 7 was removed above, so listing it again reports it as added once more.
        List<JobProperty> added = cache.updateJobList(ids(7, 8)).getAddedJobs();
        assertEquals(1, added.size());
        assertEquals(7, added.get(0).getJobID());
        // An empty list adds nothing, and passing it to setJobIds empties the cache.
        assertEquals(0, cache.updateJobList(ids()).getAddedJobs().size());
        cache.setJobIds(ids());
        assertEquals(0, cache.allJobs().size());
    }
}
