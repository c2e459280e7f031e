/*
 * Passes the no-op balancer's pick through the shared sticky rule. It hands the rule an empty
 * candidate list, so the rule has nothing to remap and the parent's choice is what comes back.
 */
package com.lc.ibps.cloud.ribbon.loadbalancer;

import com.netflix.loadbalancer.NoOpLoadBalancer;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 适用于直连模式。ribbon代理类
 *
 */
public class BasicNoOpLoadBalancerProxy extends NoOpLoadBalancer {

    private static final Logger logger = LoggerFactory.getLogger(BasicNoOpLoadBalancerProxy.class);

    /**
     * Setter-injected; chooseServer uses it without a null check.
     */
    private BasicLoadBalancerRandomRule basicLoadBalancerRule;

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
        if (logger.isDebugEnabled()) {
            logger.debug("enter chooseServer method, key:" + key);
        }

        // 直连不需要获取后台列表
        List<Server> serverList = new ArrayList<>();

        return basicLoadBalancerRule.proxy(serverList, super.chooseServer(key));
    }
}
