/*
 * Keeps whiteboard recovery data in static state, backed by a CacheManager store named "fabric"
 * under the single key "fabricBean". Writes go to saveBean, and each save method stores the whole
 * bean again straight away. Reads go through beanFormCache, a clone of the stored bean that is
 * loaded on first read and kept until reset or clear. init must run before any save method,
 * because putCache uses the store without checking for null.
 */
package com.zalrerex.cloudlivepublish.whiteboard;

import android.content.Context;

import com.zalrerex.cloudlivepublish.cache.CacheManager;
import com.zalrerex.cloudlivepublish.cache.FileCache;
import com.zalrerex.cloudlivepublish.model.bean.DocDetailBean;
import com.zalrerex.cloudlivepublish.model.bean.FabricDataRecoverBean;
import com.zalrerex.whiteboard.model.PageBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FabicRecoverManager {

    private static Context appContext;

    /**
     * Set by getPageBeanList to the last whiteboard pid in the cached map's iteration order. It is
     * -1 until then, and again after reset or clear.
     */
    public static int lastWhiteboardPid = -1;  //最后一个恢复的白板页码
    private static FabricDataRecoverBean saveBean;   //用于数据保存的bean
    private static FabricDataRecoverBean beanFormCache;  //从缓存中读取的bean
    private static CacheManager cacheStore; // 获取缓存。
    /**
     * Callers read this flag before recording pages; nothing in this class changes it.
     */
    public static boolean saveRecoverData = false;  //用于是否记录恢复数据

    private static void ensureCacheStore(){
        if(cacheStore == null){
            cacheStore = CacheManager.create(appContext,"fabric");
        }
    }


    private static void ensureSaveBean(){
        if(saveBean == null){
            saveBean = new FabricDataRecoverBean();
        }
    }

    private static FabricDataRecoverBean getCacheBean(){
        if(cacheStore == null) return null;

        // Loaded once, so later saves do not show up in reads until reset or clear drops this
        // copy. If the store holds nothing or cloning fails, the field stays null and the next
        // call tries again.
        if(beanFormCache == null){
            try {
                FabricDataRecoverBean tempBean = (FabricDataRecoverBean) cacheStore.getAsObject("fabricBean");
                if(tempBean != null){
                    beanFormCache = (FabricDataRecoverBean) tempBean.clone();
                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

        }

        return beanFormCache;
    }

    private static void putCache(){
        cacheStore.put("fabricBean",saveBean);
    }

    public static void init(Context context){
        appContext = context.getApplicationContext();

        ensureCacheStore();

        ensureSaveBean();
    }

    public static boolean isContain(int pid){
        FabricDataRecoverBean cacheBean = getCacheBean();
        if(cacheBean == null){
            return false;
        }else {
            return cacheBean.containPageId(pid);
        }
    }

    public static void removePid(int pid){
        // Changes only the in-memory read copy. The stored bean and saveBean still hold the pid.
        if(beanFormCache == null)return;

        beanFormCache.removePid(pid);
    }

    public static void savePid(int pid){
        ensureSaveBean();
        saveBean.addCurrentPageId(pid);
        putCache();
    }

    public static void saveScrollY(int pid,float scrollY){
        ensureSaveBean();
        saveBean.addScrlloY(pid,scrollY);
        putCache();
    }

    public static void saveWhiteboardPid(int pid,int color){
        ensureSaveBean();
        saveBean.addWhiteboardPid(pid,color);
        putCache();
    }

    public static void saveDocUrl(String docUrl){
        ensureSaveBean();
        saveBean.addDocUrl(docUrl);
        putCache();
    }

    /**
     * Makes the next read reload from the store. saveBean and the stored data are left as they
     * are.
     */
    public static void reset(){
        lastWhiteboardPid = -1;
        beanFormCache = null;
    }


    /**
     * Unlike reset, this also drops the pending saveBean and deletes the stored entry.
     */
    public static void clear(){
        saveBean = null;
        lastWhiteboardPid = -1;
        beanFormCache = null;

        if(cacheStore != null){
            cacheStore.remove("fabricBean");
        }
    }

    public static String getDocUrl(){
        FabricDataRecoverBean cacheBean = getCacheBean();
        if(cacheBean == null) return "";
        return cacheBean.getDocUrl();
    }

    public static List<PageBean> getPageBeanList(DocDetailBean docDetailBean){
        Map<Integer, Integer> whiteboardPage = getWhiteboardMap();
        List<PageBean> docPages = FileCache.getPageList(docDetailBean);
        // Example: a cached map with one whiteboard pid gives that blank page, coloured from the
        // map, at index 0, followed by the document pages. With no map, the document pages come
        // back unchanged.
        if(whiteboardPage != null && !whiteboardPage.isEmpty()){
            List<PageBean> whiteboardList = new ArrayList<>();
            for(Map.Entry<Integer,Integer> entry : whiteboardPage.entrySet()){
                int whiteboardPid = entry.getKey();
                int color = entry.getValue();
                lastWhiteboardPid = whiteboardPid;

                PageBean pageBean = new PageBean(null, null, null, color);
                pageBean.setPid(whiteboardPid);
                whiteboardList.add(pageBean);
            }

            //将白板页插入到文档页之前
            docPages.addAll(0,whiteboardList);
        }
        return docPages;
    }

    public static Map<Integer, Float> getScrollYMap(){
        FabricDataRecoverBean cacheBean = getCacheBean();
        if(cacheBean == null) return null;
        return cacheBean.getScrollYMap();
    }

    public static Map<Integer,Integer> getWhiteboardMap(){
        FabricDataRecoverBean cacheBean = getCacheBean();
        if(cacheBean == null) return null;
        return cacheBean.getWhiteboardMap();
    }

}
