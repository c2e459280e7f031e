/*
 * Builds a Spring context around a fixed server list and a shared config, then shows per-client
 * choices. For each client it binds an IP to the current thread and runs three picks. It then
 * makes three picks with no client bound, tries the direct-mode balancer, and prints a greeting in
 * two locales. Other code reuses start and bind, so the context setup and the thread binding must
 * stay in step with what it expects.
 */
package com.lc.ibps.cloud.example;

import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.lc.ibps.cloud.ribbon.loadbalancer.BasicLoadBalancerRandomRule;
import com.lc.ibps.cloud.ribbon.loadbalancer.BasicNoOpLoadBalancerProxy;
import com.lc.ibps.cloud.ribbon.loadbalancer.BasicZoneAwareLoadBalancerProxy;
import com.lc.ibps.cloud.util.MessageSourceUtil;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.DummyPing;
import com.netflix.loadbalancer.PollingServerListUpdater;
import com.netflix.loadbalancer.RoundRobinRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import com.netflix.loadbalancer.ZoneAffinityServerListFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * Wires the balancers as the program does and runs each balancer and the message source once.
 */
public class LoadBalancerExample {

    /**
     * Registers the config, the rule and both balancers over the servers; Spring's @Autowired setters
     * wire them. The server list hands out the given list on every call.
     */
    public static AnnotationConfigApplicationContext start(ApplicationConfig config, List<Server> servers) {
        // Both methods return the caller's own list object, so any later add or remove on that
        // list shows on the next refresh.
        ServerList<Server> serverList = new ServerList<Server>() {
            @Override
            public List<Server> getInitialListOfServers() {
                return servers;
            }

            @Override
            public List<Server> getUpdatedListOfServers() {
                return servers;
            }
        };
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The supplier hands back the caller's instance rather than a new one, so setter calls
        // made on config after start still reach the beans that hold it.
        context.registerBean(ApplicationConfig.class, () -> config);
        context.registerBean(BasicLoadBalancerRandomRule.class);
        // This balancer is built by hand with the client name "example", a round-robin rule, a
        // ping that does nothing, a zone-affinity filter and a polling updater, while its
        // @Autowired setters are still filled in by the context.
        context.registerBean(BasicZoneAwareLoadBalancerProxy.class, () -> new BasicZoneAwareLoadBalancerProxy(
                IClientConfig.Builder.newBuilder("example").build(), new RoundRobinRule(), new DummyPing(),
                serverList, new ZoneAffinityServerListFilter<Server>(), new PollingServerListUpdater()));
        context.registerBean(BasicNoOpLoadBalancerProxy.class);
        // Nothing is created or wired until refresh, so getBean works only after this call.
        context.refresh();
        return context;
    }

    /**
     * Each call binds a new model, so anything stored in the earlier model's loadBalance map is
     * gone and the next pick starts fresh.
     */
    public static void bind(String ip) {
        RequestLocalModel model = new RequestLocalModel();
        model.setIp(ip);
        RequestLocal.set(model);
    }

    public static void main(String[] args) {
        List<Server> servers = new ArrayList<Server>(Arrays.asList(new Server("127.0.0.1", 8081),
                new Server("127.0.0.2", 8082), new Server("127.0.0.3", 8083)));
        ApplicationConfig config = new ApplicationConfig();
        config.setRibbonProxy(true);
        config.setRibbonLocalProxy(true);
        Map<String, Integer> weight = new HashMap<String, Integer>();
        weight.put("127.0.0.3", 10);
        weight.put("127.0.0.1", 5);
        config.setWeight(weight);
        try (AnnotationConfigApplicationContext context = start(config, servers)) {
            BasicZoneAwareLoadBalancerProxy balancer = context.getBean(BasicZoneAwareLoadBalancerProxy.class);
            // With no arguments, one IP matches a listed server host and one matches none.
            for (String ip : args.length > 0 ? args : new String[]{"127.0.0.2", "127.0.0.9"}) {
                bind(ip);
                print("client " + ip, balancer);
                // The model is unbound so that the no-client run below really has no model on the
                // thread.
                RequestLocal.remove();
            }
            print("no client", balancer);
            // The no-op balancer is fetched from the same context and asked once for a server.
            System.out.println("direct mode: " + context.getBean(BasicNoOpLoadBalancerProxy.class).chooseServer("default"));
        }

        ReloadableResourceBundleMessageSource source = new ReloadableResourceBundleMessageSource();
        // The base names registered here decide which property files answer lb.greeting below.
        MessageSourceUtil.addBeannames(source);
        System.out.println("base names: " + source.getBasenameSet());
        for (Locale locale : new Locale[]{Locale.US, Locale.CHINA}) {
            System.out.println(locale + ": " + source.getMessage("lb.greeting", null, locale));
        }
    }

    private static void print(String who, BasicZoneAwareLoadBalancerProxy balancer) {
        // Three picks on one line show whether a choice repeats for the same bound client.
        System.out.println(who + ": " + balancer.chooseServer("default") + " " + balancer.chooseServer("default")
                + " " + balancer.chooseServer("default"));
    }
}
