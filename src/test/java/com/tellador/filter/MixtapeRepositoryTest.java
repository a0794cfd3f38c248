package com.tellador.filter;

import android.arch.lifecycle.MutableLiveData;

import com.tellador.AppTestBase;
import com.tellador.PrefKeys;
import com.tellador.filter.MixtapeRepository.Scope;
import com.tellador.model.Mixtape;
import com.tellador.net.ApiClient;
import com.tellador.service.MediaLibrary;
import com.tellador.storage.MixtapeStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.Map;


import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;

public class MixtapeRepositoryTest extends AppTestBase {
    private Map<Scope, Long> fetchTimes;

    /**
     * Runs both before and after each test: these fields are static, so their values would
     * otherwise carry into the next test.
     */
    @Before
    @After
    @SuppressWarnings("unchecked")
    public void clearRepository() {
        fetchTimes = (Map<Scope, Long>) field(MixtapeRepository.class, "lastFetchTimes");
        fetchTimes.clear();
        for (String name : new String[]{"all", "thisWeek", "today", "featured"}) live(name).setValue(null);
    }

    @Test
    public void refreshAllFillsLibraryLiveDataAndDisk() {
        MixtapeRepository.INSTANCE.refreshAll();
        File dir = new File(app.getFilesDir(), "mixtapes");
        // Waits for three live lists, no pending HTTP calls and three saved files; featured is not
        // waited on because only three requests are made.
        idleUntil(() -> live("all").getValue() != null && live("today").getValue() != null
                && live("thisWeek").getValue() != null && pendingCalls() == 0 && dir.list() != null && dir.list().length == 3);
        // Sorted, since the three requests may reach the server in any order.
        assertEquals("[mixtape/all {page=0}, mixtape/thisweek {page=0}, mixtape/today {page=0}]",
                server.requests.stream().map(r -> r.path + " " + r.params).sorted().collect(toList()).toString());
        assertEquals("[11, 12, 13]", ids(live("all").getValue()));
        assertEquals("[12]", ids(live("featured").getValue()));
        assertEquals("[11, 12]", ids(live("thisWeek").getValue()));
        assertEquals("[11]", ids(MixtapeStore.getInstance().load("today")));
        assertEquals("[mixtape/12, mixtape/11, mixtape/12, mixtape/13]", children("scope/all"));
    }

    @Test
    public void refreshesOnlyWhenStaleAndFallsBackToDisk() {
        MixtapeRepository.INSTANCE.refreshIfStale(Scope.ALL);
        idleUntil(() -> live("all").getValue() != null && pendingCalls() == 0
                && new File(app.getFilesDir(), "mixtapes/all.json").exists());
        MixtapeRepository.INSTANCE.refreshIfStale(Scope.ALL);
        // A scope fetched moments ago must not start a new request.
        assertEquals("fresh scope refetched", 0, pendingCalls());

        // Port 1 on loopback refuses connections, so the next request fails quickly;
        // ApiClient.init must rerun to pick up the new base URL.
        PrefKeys.baseUrl = "http://127.0.0.1:1/";
        ApiClient.init(app);
        // 121 seconds ago, which this test expects to count as stale.
        long stale = System.currentTimeMillis() - 121_000;
        fetchTimes.put(Scope.ALL, stale);
        // With the live value and MediaLibrary's scopes cleared, any content seen later must come
        // from the disk fallback.
        live("all").setValue(null);
        ((Map<?, ?>) field(MediaLibrary.INSTANCE, "scopes")).clear();
        MixtapeRepository.INSTANCE.refreshIfStale(Scope.ALL);
        // only a refetch, failing, reads the disk
        idleUntil(() -> live("all").getValue() != null && !MediaLibrary.INSTANCE.getRootItems().isEmpty());
        assertEquals("[11, 12, 13]", ids(live("all").getValue()));
        assertEquals("[mixtape/11, mixtape/12, mixtape/13]", children("scope/all"));
        // After a failure the fetch time is still stale, so the next refreshIfStale would fetch
        // again.
        assertEquals("failure moved the fetch time", stale, (long) fetchTimes.get(Scope.ALL));
    }

    @SuppressWarnings("unchecked")
    private static MutableLiveData<List<Mixtape>> live(String name) {
        return (MutableLiveData<List<Mixtape>>) field(MixtapeRepository.class, name);
    }

    private static String children(String parentId) {
        return MediaLibrary.INSTANCE.getChildren(parentId).stream().map(i -> i.getMediaId()).collect(toList()).toString();
    }

    private static String ids(List<Mixtape> list) {
        return list.stream().map(m -> m.id).collect(toList()).toString();
    }
}
