/*
 * Starts a tile worker node. main loads a YAML file into a VTileConfig, applies its logging and
 * thread settings, optionally verifies the license, builds a Client from the database, Redis and
 * map server URLs, and hands that client to a TaskClient together with this host's IP addresses.
 * The static fields config, client and ipAddr are filled during setup and read afterwards, so
 * loadConfig has to run before checkLicense, Client.create and runTaskClient. Any exception thrown
 * during startup is logged in main, which then logs its exit message and returns.
 */
package com.garralin.vtile.worker;

import com.alibaba.fastjson.JSONObject;
import com.garralin.atlas.license.authorize.LicenseCheck;
import com.garralin.vtile.cluster.sched.TaskClient;
import com.garralin.vtile.commons.concurrent.BlockThreadPool;
import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager;
import com.garralin.vtile.tools.net.LocalIpAddressUtil;
import com.garralin.vtile.worker.conf.VTileConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.core.util.NetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class VTileWorker {
    private static Logger Log = LoggerFactory.getLogger(VTileWorker.class);
    /**
     * Set only by loadConfig; every later startup step reads it.
     */
    private static VTileConfig config;
    private static Client client;
    /**
     * Holds every local IP joined with "|", and stays null if the address lookup in loadConfig
     * fails.
     */
    private static String ipAddr;

    public static void main(String[] args) {
        try {
            Log.info("vtile-worker 正在启动 ...");
            setUp(args);
            runTaskClient();
        }catch (Exception e){
            Log.error(e.getMessage());
            e.printStackTrace();
        }
        Log.info("vtile-worker 即将退出\n");
    }

    /**
     * Manual check of BlockThreadPool and of future timeouts. It submits 1000 tasks that each
     * sleep five seconds, then waits one second for a two-second task, so get throws
     * TimeoutException while that task keeps running and prints later.
     */
    private static void test() {
        Integer HALF_CORES_NUM = Runtime.getRuntime().availableProcessors() / 2;
        BlockThreadPool pool = new BlockThreadPool(HALF_CORES_NUM,1);
        //测试线程池
        for (int i = 0; i < 1000; i++) {
            int localX = i;
            Log.info("即将提交任务："+localX);
            CompletableFuture.runAsync(() -> {
                int curr = localX;
                Log.info("处理当中： "+curr);
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }, pool);
        }

        //测试超时
        CompletableFuture<String> future = CompletableFuture.supplyAsync(() -> {
            // 模拟异步任务
            try {
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            System.out.println("我运行的任务还在跑。。");
            return "Task Result";
        });

        try {
            // 设置超时时间为 1 秒
            String result = future.get(1, TimeUnit.SECONDS);
            System.out.println("Task result: " + result);
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            e.printStackTrace();
            if (e instanceof TimeoutException) {
                System.out.println("Task timed out.");
            }
        }
    }


    private static void setUp(String[] args) throws Exception{
        // These global tile flags are fixed here and are not read from the YAML file.
        GlobalTileSettings.bAccurateCut = false;
        GlobalTileSettings.bAccurateIntersect = false;
        GlobalTileSettings.SHOW_ERROR_DATA = true;
        loadConfig(args);
        Log4jUtil.enableDiagnose(config.isEnableDiagnoseLog());
        int cutThreads = config.getCutThreadsCount();
        // Zero or a negative count leaves the TileDispatchTaskManager default thread count in
        // place.
        if(cutThreads > 0){
            Log.info("指定预热线程数："+cutThreads);
            TileDispatchTaskManager.CUSTOM_THREAD_COUNT = cutThreads;
        }
        // Runs before Client.create, so a failed check exits the process before the client is
        // created.
        checkLicense();
        client = Client.create(config.getBuziDBUrl(),config.getRedisUrl(),config.getMapserverUrl());
    }

    private static void loadConfig(String[] args) {
        // With no argument, the path is resolved against the working directory, one level up.
        String yamlFile = 0 == args.length ? "../application.yml" : args[0];
        try {
            try (InputStream in = new FileInputStream(yamlFile)) {
                Yaml yaml = new Yaml();
                Map<String, Object> configMap = yaml.load(in);
                if (null == configMap) {
                    throw new RuntimeException("配置文件错误");
                }

                // The "project" section is required. Its optional keys diagnoseLog, checkLicense
                // and cutThreadCount leave the VTileConfig defaults false, false and 0 when
                // absent.
                Map<String, Object> commonMap = (Map) configMap.get("project");
                if (null == commonMap ) {
                    throw new RuntimeException("配置不全");
                }
                config = new VTileConfig();
                // 打印配置时隐藏数据库密码
                String maskedDbUrl;
                try {
                    Map dsmap = (Map) ((Map) configMap.get("spring")).get("datasource");
                    String url = (String) dsmap.get("url");
                    String username = (String) dsmap.get("username");
                    String password = (String) dsmap.get("password");
                    int index = url.indexOf("://") + 3 ;
                    String pgUrl = url.substring(0,index)+ username + ":" +password +"@"+ url.substring(index);
                    maskedDbUrl = url.substring(0,index)+ username + ":******@"+ url.substring(index);
                    config.setBuziDBUrl(pgUrl);
                }catch (Exception ex){
                    throw new RuntimeException("解析pg业务库配置出错:"  + ex.getMessage(),ex);
                }
                // A missing redis or mapserver section makes the chained get throw
                // NullPointerException, which the outer catch wraps in a RuntimeException.
                config.setRedisUrl((String) ((Map) configMap.get("redis")).get("uri"));
                config.setMapserverUrl((String) ((Map) configMap.get("mapserver")).get("url"));
                if( null !=  commonMap.get("diagnoseLog")){
                    config.setEnableDiagnoseLog((Boolean) commonMap.get("diagnoseLog"));
                }
                if( null !=  commonMap.get("checkLicense")){
                    config.setCheckLicense((Boolean) commonMap.get("checkLicense"));
                }
                if( null !=  commonMap.get("cutThreadCount")){
                    config.setCutThreadsCount((Integer) commonMap.get("cutThreadCount"));
                }
                // The config is turned into JSON and its buziDBUrl is replaced with the masked
                // form, so the password is not printed to standard output.
                JSONObject printable = (JSONObject) JSONObject.toJSON(config);
                printable.put("buziDBUrl", maskedDbUrl);
                System.out.println(printable.toJSONString());
            }
        }catch (FileNotFoundException e1) {
            throw new RuntimeException("加载配置文件出错：" + e1.getMessage(),e1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        try{
            String host = NetUtils.getLocalHostname();
            List<String> localIps = LocalIpAddressUtil.getLocalIP();
            ipAddr = StringUtils.join(localIps,"|");
            Log.info("当前节点："+host  +", IP:" + localIps.get(0));
        }catch (Exception ex){
            Log.error(ex.getMessage(),ex);
        }
    }

    private static void checkLicense() {
        // 验证密钥
        boolean isCheckLic = config.isCheckLicense();
        if(isCheckLic){
            Log.info("检查网络锁。。。");
            // When the check fails, the process exits with status 0 and nothing later in setUp
            // runs.
            boolean checkResult = LicenseCheck.isValid(64809);
            if(!checkResult){
                Log.error("许可证不可用, 程序已关闭。。。");
                System.exit(0);
            }else{
                Log.info("许可证可用");
            }
        }else{
            Log.info("未检查网络授权");
        }

    }

    private static void runTaskClient(){
        Log.info("启动客户端 Worker 节点");
        TaskClient taskCli = new TaskClient(client);
        // Runs after setUp, since it needs the client built there and the ipAddr set by
        // loadConfig.
        taskCli.setWorkerIps(ipAddr);
        taskCli.start();
    }
}
