// Stand-in for Google Fit (needs the Play services host): disabling Fit forgets the step history it recorded.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConfigClient {

    private final Context context;

    ConfigClient(Context context) {
        this.context = context;
    }

    public Task<Void> disableFit() {
        HistoryClient.store(context).edit().clear().commit();
        return Tasks.forResult(null);
    }
}
