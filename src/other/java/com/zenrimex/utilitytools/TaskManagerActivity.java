/*
 * Shows a live list of the processes running on the connected PC and lets the user end one. Each
 * onResume shows the progress bar and starts a LoadProcessesTask. The task asks the PC, over the
 * main ActiveConnection, to open its task manager service, then opens a ConnectionHandle to the
 * same address and repeats a list request about once a second, parsing each reply into ProcessInfo
 * records. Each complete list reaches the UI thread through publishProgress, where it replaces
 * processInfoList and refreshes the ProcessAdapter. Tapping a row and confirming stores that
 * process as pendingProcess, and on its next round the task sends a kill request instead of a list
 * request. The task stops when onPause sets paused and closes the handle, or when a newer task
 * replaces loadTask.
 */
package com.zenrimex.utilitytools;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.zenrimex.core.BaseActivity;
import com.zenrimex.core.DrawableRes;
import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.StyleIds;
import com.zenrimex.core.ViewIds;
import com.zenrimex.core.databinding.TaskManagerBinding;
import com.zenrimex.network.ActiveConnection;
import com.zenrimex.network.ConnectionHandle;
import com.zenrimex.network.ConnectionInfo;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.ui.ContentLoadingProgressBarEx;

import common.utils.codec.ByteCodec;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the state shared between the UI thread and LoadProcessesTask: paused, loadTask,
 * pendingProcess and client are read from the background thread through the static accessors
 * below.
 */
public final class TaskManagerActivity extends BaseActivity {
    public static final TaskManagerCompanion companion = new TaskManagerCompanion(null);
    /**
     * Runs the whole network exchange off the UI thread. It returns TRUE when its loop ends
     * because the activity paused or replaced it, and FALSE on a missing connection or address, an
     * open request that could not be sent, an unexpected status byte or an IOException.
     */
    private static final class LoadProcessesTask extends AsyncTask<Void, Integer, Boolean> {
        public static final LoadProcessesTaskCompanion companion = new LoadProcessesTaskCompanion(null);

        /**
         * Working list, filled record by record while a reply is parsed; it is cleared at the
         * start of each reply and copied out only when the end-of-list marker arrives, so a partly
         * read list is not handed to the UI thread.
         */
        private final ArrayList<ProcessInfo> processes;
        /** The last complete list, handed to the UI thread with progress 0. */
        private volatile ArrayList<ProcessInfo> readyProcesses = new ArrayList<>();
        /**
         * Weak, so a running task does not keep a finished activity alive; each callback re-reads
         * it and stops when it is null.
         */
        private WeakReference<TaskManagerActivity> activityRef;
        /**
         * This task's own handle, kept so onPostExecute can close it even after a newer task has
         * replaced the activity's client field.
         */
        private ConnectionHandle handle;

        public static final class LoadProcessesTaskCompanion {
            private LoadProcessesTaskCompanion() {
            }

            public /* synthetic */ LoadProcessesTaskCompanion(DefaultConstructorMarker marker) {
                this();
            }
        }

        public LoadProcessesTask(TaskManagerActivity taskManagerActivity) {
            super();
            this.activityRef=new WeakReference<>(taskManagerActivity);
            this.processes = new ArrayList<>();
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            TaskManagerActivity taskManagerActivity = activityRef.get();
            if(taskManagerActivity==null){
                return Boolean.FALSE;
            }
            // Cleared by onResume before it starts this task; onPause sets it again to stop this
            // loop.
            ActiveConnection connection = ConnectionMaintainService.companion.getConnection();
            // Without the main connection there is no PC address to reach, so the task ends with
            // FALSE and onPostExecute reports a connection problem if the activity is still
            // showing this task.
            if(connection==null){
                return Boolean.FALSE;
            }
            ConnectionInfo connectionInfo = connection.getConnectionInfo();
            InetAddress inetAddress = connectionInfo==null? null :connectionInfo.getAddress();
            if(inetAddress==null){
                return Boolean.FALSE;
            }
            try {

                // asks the PC to open its task manager service
                byte[] data = {0x23};
                // If the open request cannot be sent, no handle is created and the task ends with
                // FALSE.
                if(!connection.trySend(data)){
                    return Boolean.FALSE;
                }
                // Opens a second, dedicated channel to the same PC address on port 28453 and
                // publishes it through setClient, so onPause can close it.
                handle = new ConnectionHandle(inetAddress,28453);
                setClient(taskManagerActivity,handle);
                requestLoop:
                while (!isPaused(taskManagerActivity) && taskManagerActivity.loadTask == this) {

                    ConnectionHandle connectionHandle = getClient(taskManagerActivity);
                    if (connectionHandle == null) {
                        continue;
                    }
                    // A pending kill request takes priority over the next list request; otherwise
                    // the list is requested again.
                    if(getPendingProcess(taskManagerActivity)==null){
                        // request the process list
                        data[0] = 0x00;
                        connectionHandle.send(data);
                        // Any status byte other than 0x00 ends the task with FALSE.
                        if (connectionHandle.readByte() == 0x00) {
                            processes.clear();
                            // Reads records until a record starts with 0x03. For example, the
                            // bytes 00 pid 02 name 02 desc 01 ws 01 cpu 03 fill all five fields.
                            // Each marker byte is consumed even when it does not match, so a field
                            // whose marker differs keeps its default, and a record whose first
                            // byte is neither 0x00 nor 0x03 keeps pid 0.
                            while (true) {
                                ProcessInfo processInfo = new ProcessInfo();
                                byte nextByte = connectionHandle.readByte();
                                if (nextByte == 0x00) {
                                    processInfo.setPid(connectionHandle.readInt());
                                } else if (nextByte == 0x03) {
                                    // end of the list
                                    readyProcesses = new ArrayList<>(processes);
                                    // Progress 0 tells onProgressUpdate to show readyProcesses;
                                    // copying into a new list above means clearing processes on
                                    // the next round leaves the list that the UI thread reads
                                    // untouched.
                                    publishProgress(0);
                                    try {
                                        // The one-second wait between list requests sets the
                                        // refresh rate; an interrupt only cuts the wait short.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Restarts the outer loop, which rechecks paused and loadTask
                                    // before the next request.
                                    continue requestLoop;
                                }
                                // The name and the description each follow a 0x02 marker, and the
                                // working set follows a 0x01 marker.
                                if (connectionHandle.readByte() == 0x02) {

                                    processInfo.setName(connectionHandle.readString());
                                }

                                if (connectionHandle.readByte() == 0x02) {
                                    processInfo.setDescription(connectionHandle.readString());
                                }
                                if (connectionHandle.readByte() == 0x01) {
                                    processInfo.setWorkingSet(connectionHandle.readLong());
                                }
                                // The byte before the CPU value stays in nextByte. If it is 0x01,
                                // the value follows and the skip loop below still has to find the
                                // record's 0x03; if it is already 0x03, the record is complete and
                                // nothing more is read.
                                nextByte = connectionHandle.readByte();
                                if (nextByte == 0x01) {
                                    processInfo.setCpuUsage(connectionHandle.readLong());
                                }
                                processes.add(processInfo);

                                // skip to the end-of-record marker
                                while (nextByte != 0x03) {
                                    nextByte = connectionHandle.readByte();
                                }
                            }
                        } else {
                            return Boolean.FALSE;
                        }


                    }else {
                        // Re-read after the check above; a null value skips this round.
                        ProcessInfo pendingProcess = getPendingProcess(taskManagerActivity);
                        if(pendingProcess==null){
                            continue;
                        }
                        // request to end the chosen process
                        data[0] = 0x01;
                        // The kill request is the 0x01 byte followed by the pid and then the name.
                        connectionHandle.send(data);
                        connectionHandle.writeInt(pendingProcess.getPid());
                        connectionHandle.writeString(pendingProcess.getName());
                        // Clears pendingProcess only if it still holds the process just sent,
                        // under the same lock that setPendingProcess uses, so a different row
                        // chosen while the request was being written stays queued for the next
                        // round.
                        synchronized (taskManagerActivity) {
                            if(getPendingProcess(taskManagerActivity)==pendingProcess){
                                setPendingProcess(taskManagerActivity,null);
                            }
                        }
                        // Status 0x00 maps to progress 1, the success snackbar, and any other byte
                        // to progress 2, the failure snackbar; the list is requested again on the
                        // next round.
                        if(connectionHandle.readByte() == 0x00 ){
                            publishProgress(1);
                        }else {
                            publishProgress(2);
                        }


                    }
                }
            }catch (IOException e){
                // Any IOException from the handle ends the task with FALSE; onPostExecute decides
                // whether that is shown.
                e.printStackTrace();
                return Boolean.FALSE;
            }
            // Reached only when the loop condition fails, that is after a pause or a replacement
            // by a newer task.
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result==null){
                return;
            }
            boolean booleanValue = result.booleanValue();
            TaskManagerActivity taskManagerActivity = activityRef.get();
            if(taskManagerActivity==null){
                return;
            }
            // Closes this task's own handle for both results, as long as the activity still
            // exists, so each task releases the channel it opened.
            ConnectionHandle client = handle;

            if(client!=null){
                client.close();
            }


            if(!booleanValue){
                // A failure is reported only to an activity that is not paused and still runs this
                // task; after onPause or a newer onResume the task ends quietly.
                if(!isPaused(taskManagerActivity) && taskManagerActivity.loadTask == this){
                    Toast.makeText(taskManagerActivity, StringIds.st_connection_problem, Toast.LENGTH_LONG).show();
                    taskManagerActivity.finish();
                }

            }

        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(Arrays.copyOf(values, values.length));
            TaskManagerActivity taskManagerActivity = activityRef.get();
            if(taskManagerActivity==null){
                return;
            }
            // The single progress value selects the action: 0 shows a new list, while 1 and 2
            // report a kill result.
            Integer num = values[0];
            if(num!=null&&num.intValue()==1){
                showMessage(taskManagerActivity,StringIds.st_kill_done, 0);
                return;
            }
            if(num!=null&&num.intValue()==2){
                showMessage(taskManagerActivity,StringIds.st_kill_fail, 0);
                return;
            }
            if(num!=null&&num.intValue()==0){
                TaskManagerBinding binding = taskManagerActivity.getBinding();
                // Hides the loading indicator that onResume showed, once a list has arrived.
                if(binding!=null && binding.progressBar!=null){
                    binding.progressBar.hide();
                }
                // The adapter reads only processInfoList, which is changed only here on the UI
                // thread; copying the complete list keeps later parsing into processes from
                // altering rows on screen.
                getProcessInfoList(taskManagerActivity).clear();
                for (ProcessInfo processInfo : readyProcesses) {
                    ProcessInfo processInfoCopy = new ProcessInfo(processInfo);
                    getProcessInfoList(taskManagerActivity).add(processInfoCopy);
                }
                RecyclerView.Adapter adapter = taskManagerActivity.getAdapter();
                if(adapter==null){
                    return;
                }
                // Redraws every row, since the whole list was replaced.
                adapter.notifyDataSetChanged();
                return;
            }


        }
    }



    /**
     * One row of the list, filled field by field by the parser; name and description start empty,
     * so a record without those markers shows blank text.
     */
    private static final class ProcessInfo{
        public ProcessInfo(){
            this.name="";
            this.description="";
        }

        /**
         * Copies all five fields, so the UI list holds objects separate from those in the task's
         * lists.
         */
        public ProcessInfo(ProcessInfo processInfo){
            this.name="";
            this.description="";
            this.pid=processInfo.pid;
            this.name=processInfo.name;
            this.description=processInfo.description;
            this.workingSet=processInfo.workingSet;
            this.cpuUsage=processInfo.cpuUsage;
        }

        private int pid;
        private long workingSet;
        private long cpuUsage;


        private String name;
        private String description;
        public final String getDescription(){
            return description;
        }


        public final int getPid(){
            return pid;
        }
        public final String getName(){
            return name;
        }
        public final long getCpuUsage(){
            return cpuUsage;
        }
        public final long getWorkingSet(){
            return workingSet;
        }
        public final void setDescription(String description){
            this.description=description;
        }
        public final void setPid(int pid){
            this.pid=pid;
        }
        public final void setName(String name){
            this.name=name;
        }
        public final void setCpuUsage(long cpuUsage){
            this.cpuUsage=cpuUsage;
        }
        public final void setWorkingSet(long workingSet){
            this.workingSet=workingSet;
        }
    }


    /**
     * Binds rows from the enclosing activity's processInfoList, which onProgressUpdate refills in
     * place; the list object itself never changes, so the adapter keeps no list of its own.
     */
    public final class ProcessAdapter extends RecyclerView.Adapter<TaskManagerActivity.ProcessAdapter.ProcessViewHolder> {
        public ProcessAdapter(){
            super();
        }

        @Override
        public TaskManagerActivity.ProcessAdapter.ProcessViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates without attaching, because RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.list_item_process,parent,false);
            return new ProcessViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TaskManagerActivity.ProcessAdapter.ProcessViewHolder holder, int position) {
            ProcessInfo processInfo = getProcessInfoList(TaskManagerActivity.this).get(position);
            ProcessInfo value = processInfo;
            holder.getNameView().setText(value.getName());
            holder.getDescriptionView().setText(value.getDescription());
            // The working set is formatted by ByteCodec.formatSize, and the first two returned
            // parts are joined with no separator; CPU usage is the raw long with a percent sign,
            // so 12 becomes "12%".
            String[] sizeParts = ByteCodec.formatSize(value.getWorkingSet());
            String str = sizeParts[0] + sizeParts[1];
            holder.getWorkingSetView().setText(str);
            String str1 = value.getCpuUsage() + "%";
            holder.getCpuUsageView().setText(str1);

        }

        /**
         * Registers itself as the click listener of the whole row, so a tap anywhere on the row
         * opens the kill dialog for that row's process.
         */
        public final class ProcessViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView nameView;
            private TextView descriptionView;
            private TextView workingSetView;
            private TextView cpuUsageView;


            public ProcessViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                View findViewById = itemView.findViewById(ViewIds.name);
                this.nameView = (TextView) findViewById;
                View findViewById2 = itemView.findViewById(ViewIds.description);
                this.descriptionView = (TextView) findViewById2;
                View findViewById3 = itemView.findViewById(ViewIds.working_set);
                this.workingSetView = (TextView) findViewById3;
                View findViewById4 = itemView.findViewById(ViewIds.cpu_usage);
                this.cpuUsageView = (TextView) findViewById4;
            }

            public final TextView getCpuUsageView(){
                return cpuUsageView;
            }

            public final TextView getDescriptionView(){
                return descriptionView;
            }

            public final TextView getNameView(){
                return nameView;
            }

            public final TextView getWorkingSetView(){
                return workingSetView;
            }


            /**
             * Runs on the UI thread from the dialog lambda; setPendingProcess takes the activity
             * lock, so this write cannot fall between the task's compare and clear.
             */
            private void onKillConfirmed(TaskManagerActivity taskManagerActivity,ProcessInfo processInfo,DialogInterface dialogInterface,int i2){
                // picked up by the background task on its next round
                setPendingProcess(taskManagerActivity,processInfo);
            }

            @Override
            public void onClick(View v) {
                // The binding is null until onCreate ends; a tap before then is ignored.
                TaskManagerBinding binding = getBinding();
                RecyclerView recyclerView;
                if(binding==null){
                    recyclerView=null;
                }else {
                    recyclerView=binding.recyclerView;
                }
                if(recyclerView==null){
                    return;
                }
                int childAdapterPosition = recyclerView.d0(v);
                // A position equal to NO_POSITION has no current list entry, so the tap is
                // ignored.
                if(childAdapterPosition==RecyclerView.NO_POSITION){
                    return;
                }
                // The row's item is captured as value, so the lambda acts on the object that was
                // tapped even if onProgressUpdate later refills the list with new copies.
                ProcessInfo processInfo = getProcessInfoList(TaskManagerActivity.this).get(childAdapterPosition);
                final ProcessInfo value = processInfo;
                // The message is the kill_process_message string followed directly by the process
                // name and a question mark.
                new AlertDialog.Builder(TaskManagerActivity.this).q(StringIds.kill_process_title).h(getString(StringIds.kill_process_message) + value.getName() + '?')
                        .m(StringIds.kill, (dialog, which) -> onKillConfirmed(TaskManagerActivity.this,value,dialog,which))
                        .j(StringIds.cancel, null).a().show();

            }


        }


        @Override
        public int getItemCount() {
            return getProcessInfoList(TaskManagerActivity.this).size();
        }
    }







    public static final class TaskManagerCompanion {
        private TaskManagerCompanion(){}


        public /* synthetic */ TaskManagerCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }



    /**
     * Set only at the end of onCreate, so callers check it for null.
     */
    private TaskManagerBinding binding;
    /**
     * Set by onPause and cleared by onResume; the background loop polls it before each request.
     */
    private boolean paused;
    /**
     * Volatile so that the background thread sees when onResume has replaced it with a newer task.
     */
    private volatile LoadProcessesTask loadTask;
    /**
     * Rows shown by the adapter; the same object for the activity's lifetime, refilled in place on
     * the UI thread.
     */
    private final ArrayList<ProcessInfo> processInfoList;
    private ProcessAdapter adapter;
    /**
     * A process chosen for ending that waits for the task's next round; it is written under the
     * activity lock and cleared by the task once the request has been sent.
     */
    private ProcessInfo pendingProcess;
    /**
     * Handle of the newest task, set from the background thread; onPause closes it.
     */
    private ConnectionHandle client;

    public TaskManagerActivity(){
        processInfoList =  new ArrayList();
    }


    /**
     * LoadProcessesTask and the adapter reach the activity's fields through these static
     * accessors.
     */
    public static final boolean isPaused(TaskManagerActivity taskManagerActivity){
        return taskManagerActivity.paused;
    }

    public static final ProcessInfo getPendingProcess(TaskManagerActivity taskmanageractivity){
        return taskmanageractivity.pendingProcess;
    }

    public static final ConnectionHandle getClient(TaskManagerActivity taskmanageractivity){
        return taskmanageractivity.client;
    }

    public static final ArrayList<ProcessInfo> getProcessInfoList(TaskManagerActivity taskManagerActivity){
        return taskManagerActivity.processInfoList;
    }
    public static final void setPaused(TaskManagerActivity taskManagerActivity,boolean paused){
        taskManagerActivity.paused=paused;
    }
    /**
     * Takes the activity lock, the same lock that doInBackground holds while it compares and
     * clears pendingProcess.
     */
    public static final void setPendingProcess(TaskManagerActivity taskManagerActivity,ProcessInfo processInfo){
        synchronized (taskManagerActivity) {
            taskManagerActivity.pendingProcess = processInfo;
        }
    }
    public static final void setClient(TaskManagerActivity taskManagerActivity, ConnectionHandle connectionHandle){
        taskManagerActivity.client = connectionHandle;
    }


    /**
     * Used by the task's progress handler to show kill results.
     */
    public static final void showMessage(TaskManagerActivity taskManagerActivity, int i, int i2) {
        taskManagerActivity.showSnackbar(i, i2);
    }

    private final void showSnackbar(int messageRes, int duration) {
        // Anchored to the view with id container and given the app's snackbar background.
        Snackbar snackbar = Snackbar.make(findViewById(ViewIds.container), messageRes, duration);
        snackbar.getView().setBackgroundResource(DrawableRes.snackbar_background);
        snackbar.e0(-1);
        snackbar.show();
    }

    public final TaskManagerBinding getBinding(){
        return binding;
    }

    public final ProcessAdapter getAdapter() {
        return adapter;
    }

    public final void setAdapter(ProcessAdapter processAdapter) {
        this.adapter = processAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views created from here
        // on.
        setTheme(StyleIds.AppTheme);
        super.onCreate(savedInstanceState);
        TaskManagerBinding taskManagerBinding = (TaskManagerBinding) DataBindingUtil.setContentView(this, LayoutIds.activity_task_manager);
        taskManagerBinding.setLifecycleOwner(this);
        // The ad view is set up only when ConnectionMaintainService says ads should be shown.
        if(ConnectionMaintainService.companion.shouldShowAds()) {
            LinearLayout linearLayout=taskManagerBinding.adView;
            setupAdView(linearLayout);
        }
        setSupportActionBar(taskManagerBinding.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.r(true);
            actionBar.t(DrawableRes.ic_back);
        }
        RecyclerView recyclerView = taskManagerBinding.recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(this,1,false));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        setAdapter(new ProcessAdapter());
        taskManagerBinding.recyclerView.setAdapter(getAdapter());
        Unit unit=Unit.INSTANCE;
        binding = taskManagerBinding;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes the activity for one menu item id, and passes every item on to the superclass.
        if(item.getItemId()==16908332){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }




    @Override
    protected void onPause(){
        super.onPause();
        // Setting paused makes the running task leave its loop and keeps onPostExecute from
        // reporting an error; closing the client releases the channel the task opened.
        paused=true;
        if(client!=null){
            client.close();
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
        ContentLoadingProgressBarEx progressBar;
        if(binding!=null){
            progressBar = binding.progressBar;
        }else {
            progressBar=null;
        }
        if(progressBar!=null){
            // The progress bar stays visible until the first list arrives in onProgressUpdate.
            progressBar.show();
        }
        paused=false;
        // Creates a new task on every resume; assigning loadTask also makes any older task that is
        // still running leave its loop, since it no longer equals loadTask. execute uses
        // AsyncTask's serial executor, so this task starts only after an earlier one has finished.
        loadTask=new LoadProcessesTask(this);
        loadTask.execute(new Void[0]);

    }







}
