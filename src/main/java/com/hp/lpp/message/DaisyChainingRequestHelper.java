/*
 * Sends queued requests to the controller one at a time, each only after the previous one has
 * answered. The caller adds requests with addRequest and then calls run once to send the first.
 * Each response reaches onData, which calls run again to send the next request. An empty queue
 * ends the chain with onSuccess, and any error ends it with onError. Both endings null every
 * field, so a helper serves one chain only.
 */
package com.hp.lpp.message;

import com.hp.lpp.transport.Controller;

import java.util.LinkedList;
import java.util.Queue;

public class DaisyChainingRequestHelper implements MessageListener {
    
    private Controller mController;
    private Listener mListener;
    private Queue<MessageQueueItem> mItems;
    
    public interface Listener {
        void onSuccess();
        void onError(Exception e);
    }
    
    
    public DaisyChainingRequestHelper(Controller controller, Listener listener) {
        this.mController = controller;
        this.mListener = listener;
        mItems = new LinkedList<MessageQueueItem>();
    }
    
    /**
     * Add a request to the helper.
     */
    public void addRequest(BaseMessage message) {
        // The helper goes into each item as its MessageListener, which is how onData and onError
        // hear about that request.
        this.mItems.add(new MessageQueueItem(message, this));
    }
    
    /**
     * Cleanup all the references
     */
    private void cleanup() {
        mItems = null;
        mListener = null;
        mController = null;
    }
    
    @Override
    public void onError(Exception e) {
        mListener.onError(e);
        this.cleanup();
    }

    @Override
    public void onData(BaseMessage message) {
        // The response content is ignored; any response moves the chain on.
        this.run();
    }
    
    /**
     * Fires off the daisy chain with the first request in the chain 
     */
    public void run() {
        // An empty queue counts as success, including a run call made before any request was
        // added.
        if(mItems.isEmpty()) {
            this.mListener.onSuccess();
            this.cleanup();
        } else {
            // remove takes the head of the queue, so requests go out in the order they were added.
            this.mController.queueMessage(mItems.remove());
        }
    }
}
