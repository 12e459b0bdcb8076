package com.hp.lpp.message.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The jobs a target holds, as last listed, with the properties read for each. A job appears as a
 * stub holding only its id until its properties are added.
 */
public class RemoteJobsCache {
    private Map<Short, JobProperty> jobs = new LinkedHashMap<>();

    /**
     * The jobs of one list that the cache had not seen before.
     */
    public static class UpdateResult {
        private final List<JobProperty> addedJobs;

        UpdateResult(List<JobProperty> addedJobs) {
            this.addedJobs = addedJobs;
        }

        public List<JobProperty> getAddedJobs() {
            return addedJobs;
        }
    }

    /**
     * Takes the target's current job list: each new id gets a stub, which is reported in the result
     * this once. setJobIds then drops the jobs no longer listed.
     */
    public UpdateResult updateJobList(List<Short> jobIds) {
        List<JobProperty> added = new ArrayList<>();
        for (Short id : jobIds) {
            if (!jobs.containsKey(id)) {
                JobProperty stub = new JobProperty();
                stub.setJobID(id);
                jobs.put(id, stub);
                added.add(stub);
            }
        }
        return new UpdateResult(added);
    }

    /**
     * Orders the cached jobs as the target lists them; cached jobs not in the list are dropped.
     */
    public void setJobIds(List<Short> jobIds) {
        Map<Short, JobProperty> ordered = new LinkedHashMap<>();
        for (Short id : jobIds) {
            JobProperty job = jobs.get(id);
            if (job != null) {
                ordered.put(id, job);
            }
        }
        jobs = ordered;
    }

    /**
     * Stores the properties read for a job, replacing its stub or older properties.
     */
    public void addOrUpdateJob(JobProperty job) {
        jobs.put(job.getJobID(), job);
    }

    public void removeJob(short jobID) {
        jobs.remove(jobID);
    }

    /**
     * @return a copy of the cached jobs, in list order
     */
    public Collection<JobProperty> allJobs() {
        return new ArrayList<>(jobs.values());
    }
}
