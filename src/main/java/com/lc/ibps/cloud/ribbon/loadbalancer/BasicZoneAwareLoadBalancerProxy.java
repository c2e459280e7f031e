/*
 * Extends Ribbon's zone-aware balancer so each choice can be remapped by the shared sticky rule.
 * On every call, chooseServer rebuilds the candidate list from the server-list source and runs it
 * through the filter. A non-empty result goes to the rule together with the zone-aware pick, which
 * serves as its fallback. An empty or null result returns the plain zone-aware pick.
 */
package com.lc.ibps.cloud.ribbon.loadbalancer;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import com.netflix.loadbalancer.ServerListFilter;
import com.netflix.loadbalancer.ServerListUpdater;
import com.netflix.loadbalancer.ZoneAwareLoadBalancer;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class BasicZoneAwareLoadBalancerProxy extends ZoneAwareLoadBalancer<Server> {

    /**
     * Setter-injected after construction; chooseServer dereferences it when candidates exist, so
     * it must be set before the first choice.
     */
    private BasicLoadBalancerRandomRule basicLoadBalancerRule;

    public BasicZoneAwareLoadBalancerProxy(IClientConfig clientConfig,
            IRule rule,
            IPing ping,
            ServerList<Server> serverList,
            ServerListFilter<Server> filter,
            ServerListUpdater serverListUpdater
    ) {
        super(clientConfig, rule, ping, serverList, filter, serverListUpdater);
    }

    @Autowired
    public void setBasicLoadBalancerRule(BasicLoadBalancerRandomRule basicLoadBalancerRule) {
        this.basicLoadBalancerRule = basicLoadBalancerRule;
    }


    /**
     * 覆盖父类。
     * 作用：1. 路由切换后分配后台。
     */
    @Override
    public Server chooseServer(Object key) {
        // Reads from the ServerList source and filter directly, so the rule sees the same filtered
        // set the balancer would use rather than a cached copy.
        List<Server> serverList = super.getServerListImpl().getUpdatedListOfServers();
        serverList = super.getFilter().getFilteredListOfServers(serverList);
        // No filtered candidates means the sticky rule has nothing to match against, so it is
        // skipped.
        if (null != serverList && !serverList.isEmpty()) {
            return basicLoadBalancerRule.proxy(serverList, super.chooseServer(key));
        } else {
            return super.chooseServer(key);
        }
    }
}
