package com.draleren.ambassador.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.draleren.ambassador.datamodels.ActiveTask;
import com.draleren.ambassador.datamodels.Ticket;

import java.util.ArrayList;

/**
 * Ticket updates of the current task, as the socket service pushes them. The streams are static:
 * screens observe them through their view model, and the service posts to them through the
 * static setters.
 */
public class AmbassadorViewModel extends ViewModel {

    private static final MutableLiveData<ArrayList<Ticket>> sTicketList = new MutableLiveData<>();
    private static final MutableLiveData<ActiveTask> sActiveTask = new MutableLiveData<>();

    public LiveData<ArrayList<Ticket>> getTicketList() {
        return sTicketList;
    }

    public static void setTicketList(ArrayList<Ticket> ticketList) {
        sTicketList.postValue(ticketList);
    }

    public LiveData<ActiveTask> getActiveTask() {
        return sActiveTask;
    }

    public static void setActiveTask(ActiveTask activeTask) {
        sActiveTask.postValue(activeTask);
    }
}
