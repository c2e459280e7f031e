/*
 * Makes a Ribbon server choice sticky for each caller and service within the current request
 * model. proxy takes the candidate list and the server Ribbon already picked. It keys a lookup on
 * an MD5 of caller IP plus app name and reuses a stored server if that server is still in the
 * list. Otherwise it picks a server on the caller's own host (at random if several), else the
 * first live host in the configured weight order, else Ribbon's pick, and stores an MD5 of that
 * server's address and app name under the key for later calls.
 */
package com.lc.ibps.cloud.ribbon.loadbalancer;

import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BasicLoadBalancerRandomRule {

    private static final Logger logger = LoggerFactory.getLogger(BasicLoadBalancerRandomRule.class);
    /**
     * Setter-injected; proxy and putCloseServer dereference it without a null check, so it must be
     * set before the first call.
     */
    private ApplicationConfig applicationConfig;

    @Autowired
    public void setApplicationConfig(ApplicationConfig applicationConfig) {
        this.applicationConfig = applicationConfig;
    }

    /**
     * When the ribbon-proxy switch is off, Ribbon's own choice passes through untouched and
     * nothing is stored.
     */
    public Server proxy(List<Server> servers, Server server) {
        if (applicationConfig.isRibbonProxy())
            return proxy0(servers, server);
        return server;
    }

    private Server proxy0(List<Server> servers, Server server) {
        // With no candidates or no Ribbon pick there is nothing to remap, so the given server
        // (possibly null) is returned as is.
        if (BeanUtils.isEmpty(servers) || BeanUtils.isEmpty(server)) {
            return server;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("loadbalance server for {} in {}", server.getMetaInfo().getAppName(), servers);
        }
        // 通过获取当前的请求是从什么地方来的，然后分配到那里去（如果那有这个服务的话）。
        // 可能为null，
        RequestLocalModel requestLocal = RequestLocal.current();
        // Without a request model there is no caller IP to key on and nowhere to store a choice,
        // so Ribbon's pick stands.
        if (requestLocal == null) {
            String serviceName = server.getMetaInfo().getAppName();
            String address = server.getHostPort();
            if (logger.isDebugEnabled()) {
                logger.debug("default loadbalance server for {} of {}", serviceName, address);
            }
            return server;
        }
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("start");
            }
            String ip = requestLocal.getIp();
            if (logger.isDebugEnabled()) {
                logger.debug("loadbalance server from {} for {}", ip, server.getMetaInfo().getAppName());
            }
            // 构造key
            String appName = server.getMetaInfo().getAppName();
            String key = EncryptUtil.encryptMd5(StringUtil.build(ip, "_", appName).getBytes());

            // With one candidate, the stored value is Ribbon's pick rather than servers.get(0),
            // and the cache and weights are not consulted.
            if (servers.size() == 1) {// 只有唯一一个服务可用
                putServer(key, requestLocal, server);// 放入新的服务
                if (logger.isDebugEnabled()) {
                    logger.debug("only one server available");
                }
                return server;
            }
            // 旧后台服务（根据缓存查询到的server）不为null时
            Server oldServer = getServer(key, requestLocal, servers);
            if (oldServer != null) {// 重用缓存中的server
                if (logger.isDebugEnabled()) {
                    logger.debug("load old server");
                }
                return oldServer;
            }

            // #缓存中没有的server
            // 查询最合适的node，先查询同一个ip的，之后按权重查询，同一个ip有多个时随机选取。
            server = putCloseServer(key, requestLocal, servers, server);
            if (logger.isDebugEnabled()) {
                logger.debug("load new server");
            }
            return server;
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("end");
            }
        }
    }

    /**
     * The stored value is the MD5 of "host:port_appName" rather than the server itself, so
     * getServer can only resolve it by hashing each current candidate the same way.
     */
    private void putServer(String key, RequestLocalModel requestLocal, Server server) {
        String serviceName = server.getMetaInfo().getAppName();
        String address = server.getHostPort();
        String md5 = EncryptUtil.encryptMd5(StringUtil.build(address, "_", serviceName).getBytes());
        requestLocal.putLoadBalance(key, md5);
        if (logger.isDebugEnabled()) {
            logger.debug("loadbalance server for {} of {}", serviceName, address);
        }
    }

    /**
     * Chooses in three tiers — caller's own host, first alive weighted host, Ribbon's pick — and
     * records whichever wins.
     */
    private Server putCloseServer(String key, RequestLocalModel requestLocal, List<Server> servers, Server server) {
        String ip = requestLocal.getIp();
        Server closeServer = null;
        List<Server> closeServers = new ArrayList<Server>();

        if (applicationConfig.isRibbonLocalProxy()) {
            //  同一个ip
            for (Server tserver : servers) {
                String host = tserver.getHost();
                // An exact string match between the caller IP and the server host; a hostname on
                // one side and an IP on the other never match.
                if (!ip.equals(host)) {
                    continue;
                }
                // A local server counts when it is alive and ready to serve. The weighted path
                // below checks only isAlive.
                if (tserver.isAlive() && tserver.isReadyToServe()) {
                    closeServers.add(tserver);
                    if (logger.isDebugEnabled()) {
                        logger.debug("loadbalance for local server {} of {}", tserver.getMetaInfo().getAppName(), host);
                    }
                }
            }
        }

        // 没有
        int idx = -1;
        if (BeanUtils.isEmpty(closeServers)) {
            // Priority comes from the key order of this map, and the first alive match wins; the
            // weight values themselves are only logged.
            Map<String, Integer> weight = applicationConfig.getOrderedWeight();
            if (logger.isDebugEnabled()) {
                logger.debug("loadbalance server weight map {}", weight);
            }

            // Map<Host, Server>
            Map<String, Server> serversMap = new LinkedHashMap<String, Server>();
            for (Server tserver : servers) {
                String host = tserver.getHost();
                serversMap.put(host, tserver);
            }

            Iterator<String> iterator = weight.keySet().iterator();
            while (iterator.hasNext()) {
                String weightHost = iterator.next();
                closeServer = serversMap.get(weightHost);
                if (BeanUtils.isEmpty(closeServer)) {
                    continue;
                }

                if (closeServer.isAlive()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("loadbalance for server {} of {} weight={}.", weightHost, weight.get(weightHost));
                    }
                    break;
                }
                closeServer = null;
            }
            // No weighted host was present and alive, so Ribbon's original pick is used and still
            // gets recorded below.
            if (BeanUtils.isEmpty(closeServer)) {
                closeServer = server;
            }
        }
        // 有
        else {
            if (closeServers.size() == 1) { // 只有一个
                closeServer = closeServers.get(0);
            }
            // 多个
            else {
                // Uniform pick among local servers: with three of them, idx is 0, 1 or 2.
                idx = RandomUtils.nextInt(closeServers.size());
                closeServer = closeServers.get(idx);
            }
        }
        putServer(key, requestLocal, closeServer);
        return closeServer;
    }

    /**
     * Linear scan that re-hashes every candidate to find the one whose hash equals the stored
     * value; returns null if none matches.
     */
    private Server getServer(String key, RequestLocalModel requestLocal, List<Server> servers) {
        String val = requestLocal.getLoadBalance(key);
        if (StringUtil.isEmpty(val)) {
            return null;
        }
        for (Server server : servers) {
            String address = server.getHostPort();
            String serviceName = server.getMetaInfo().getAppName();
            String md5 = EncryptUtil.encryptMd5(StringUtil.build(address, "_", serviceName).getBytes());
            if (val.equals(md5)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("loadbalance server for {} of {}", serviceName, address);
                }
                return server;
            }
        }
        return null;
    }
}
