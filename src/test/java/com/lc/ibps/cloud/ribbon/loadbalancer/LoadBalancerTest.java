/*
 * Tests the zone-aware balancer's choice rules through the context that the example builds. Each
 * test starts a new context over three servers with the proxy switch on. It then changes the
 * shared config, the shared server list, the alive flags or the bound client, and checks the
 * picks. Rebinding a client between steps gives it a new model, so each step is judged apart from
 * earlier picks. tearDown unbinds the thread and closes the context.
 */
package com.lc.ibps.cloud.ribbon.loadbalancer;

import static com.lc.ibps.cloud.example.LoadBalancerExample.bind;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.example.LoadBalancerExample;
import com.lc.ibps.cloud.request.RequestLocal;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class LoadBalancerTest {

    private final Server s1 = new Server("127.0.0.1", 8081);
    private final Server s2 = new Server("127.0.0.2", 8082);
    private final Server s3 = new Server("127.0.0.3", 8083);
    /**
     * This mutable list is the same object that the example's server list returns, so tests can
     * add or remove servers through it.
     */
    private final List<Server> servers = new ArrayList<Server>(Arrays.asList(s1, s2, s3));
    /**
     * The balancer holds this instance, so tests can change the switches and weights after setUp.
     */
    private final ApplicationConfig config = new ApplicationConfig();
    private AnnotationConfigApplicationContext context;
    private BasicZoneAwareLoadBalancerProxy balancer;

    @Before
    public void setUp() {
        config.setRibbonProxy(true);
        context = LoadBalancerExample.start(config, servers);
        balancer = context.getBean(BasicZoneAwareLoadBalancerProxy.class);
        // Keeps the balancer's own list and the alive flags as the test sets them.
        balancer.stopServerListRefreshing();
    }

    @After
    public void tearDown() {
        RequestLocal.remove();
        context.close();
    }

    private List<Server> choose(int times) {
        List<Server> picks = new ArrayList<Server>();
        for (int i = 0; i < times; i++) {
            picks.add(balancer.chooseServer("default"));
        }
        return picks;
    }

    private void weight(Object... hostsAndWeights) {
        Map<String, Integer> weight = new HashMap<String, Integer>();
        for (int i = 0; i < hostsAndWeights.length; i += 2) {
            weight.put((String) hostsAndWeights[i], (Integer) hostsAndWeights[i + 1]);
        }
        config.setWeight(weight);
    }

    @Test
    public void localClientSticksToItsOwnHost() {
        config.setRibbonLocalProxy(true);
        bind("127.0.0.2");
        // With the local switch on, a client whose IP matches a server host is expected to get
        // that server on every pick.
        assertEquals(Arrays.asList(s2, s2, s2, s2), choose(4));

        s2.setAlive(false);
        weight("127.0.0.3", 10);
        bind("127.0.0.2");
        assertEquals(Arrays.asList(s3, s3, s3), choose(3));
    }

    @Test
    public void emptyFilteredListReturnsRibbonsChoice() {
        bind("127.0.0.9");
        // Emptying the shared list is expected to still give one of the three servers, which the
        // balancer kept because refreshing was stopped.
        servers.clear();
        assertTrue(Arrays.asList(s1, s2, s3).contains(balancer.chooseServer("default")));
    }

    @Test
    public void directModeReturnsNull() {
        config.setRibbonLocalProxy(true);
        bind("127.0.0.1");
        assertNull(context.getBean(BasicNoOpLoadBalancerProxy.class).chooseServer("default"));
    }

    @Test
    public void ribbonPicksWhenProxyOffOrNoClient() {
        config.setRibbonProxy(false);
        config.setRibbonLocalProxy(true);
        bind("127.0.0.2");
        // With the proxy off, three round-robin picks over three servers are expected to hit every
        // server once, even with a client bound.
        assertEquals(3, new HashSet<Server>(choose(3)).size());
        config.setRibbonProxy(true);
        RequestLocal.remove();
        assertEquals(3, new HashSet<Server>(choose(3)).size());
    }

    @Test
    public void weightOrderThenRibbonsPickIsKept() {
        weight("127.0.0.7", 20, "127.0.0.3", 10, "127.0.0.1", 5);
        bind("127.0.0.9");
        assertEquals(Arrays.asList(s3, s3, s3), choose(3));

        s3.setAlive(false);
        bind("127.0.0.9");
        assertEquals(Arrays.asList(s1, s1, s1), choose(3));

        s3.setAlive(true);
        weight("127.0.0.7", 20);
        bind("127.0.0.9");
        Server first = balancer.chooseServer("default");
        // When no weighted host exists, whatever server comes first is expected to repeat on the
        // next three picks.
        assertEquals(Arrays.asList(first, first, first), choose(3));
    }

    @Test
    public void recordedServerThatLeftTheListIsReplaced() {
        weight("127.0.0.3", 10, "127.0.0.1", 5);
        bind("127.0.0.9");
        assertEquals(s3, balancer.chooseServer("default"));
        // Taking s3 out of the shared list is expected to move the client to the next weighted
        // host on its later picks.
        servers.remove(s3);
        assertEquals(Arrays.asList(s1, s1, s1), choose(3));
    }

    @Test
    public void oneOfTwoLocalServersIsPickedThenKept() {
        // A second server on the same host but another port gives the client two local matches.
        Server s2b = new Server("127.0.0.2", 9092);
        servers.add(s2b);
        config.setRibbonLocalProxy(true);
        bind("127.0.0.2");
        Server first = balancer.chooseServer("default");
        assertTrue(first == s2 || first == s2b);
        assertEquals(Arrays.asList(first, first, first), choose(3));
    }
}
