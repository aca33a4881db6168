/*
 * Dispatches the two price monitor generation jobs, new and retrace, and supplies the month
 * arithmetic the monitor service uses. Both dispatch methods build the same realtime job and
 * progress form, run as the current user, and differ only in the task class, the cache region and
 * the click handler class. Each stores the job parameters under a random job id so the same id
 * links the job and its cached parameters. The date helpers normalize to the first or last day of
 * a month at midnight, list month starts between two dates, and count calendar months between two
 * dates.
 */
package kd.taxc.tcct.business.liquor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

public class PriceMonitorServiceHelper {

    /**
     * 新增任务
     */
    public static void newDispatch(IFormPlugin formPlugin, IFormView view, Map params, String callBack) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("tcct");
        // 实时任务
        jobInfo.setJobType(JobType.REALTIME);
        // The request user id is parsed as a long, so a non-numeric id throws
        // NumberFormatException.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setName(ResManager.loadKDString("白酒计税价格监测表生成任务", "PriceMonitorNewForm_0", "taxc-tcct", new Object[0]));
        // 指定任务ID（随机生成）
        String jobId = UUID.randomUUID().toString();
        // The same id keys the cache entry written below, tying the job to its stored parameters.
        jobInfo.setId(jobId);
        // 指定任务类
        jobInfo.setTaskClassname("kd.taxc.tcct.business.task.PriceMonitorTask");
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, callBack);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("白酒计税价格监测表生成任务", "PriceMonitorNewForm_0", "taxc-tcct", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // 任务可转后台，不可停止
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setParams(params);
        // 按任务ID缓存任务参数
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PriceMonitor");
        // Stores the string form of params, not the map itself. The "PriceMonitor" region keeps
        // these entries apart from the retrace region.
        cache.put(jobId, params.toString());
        // 指定点击处理类
        jobFormInfo.setClickClassName("kd.taxc.tcct.business.task.PriceMonitorTaskClick");
        JobForm.dispatch(jobFormInfo, view);
    }

    /**
     * 追溯任务
     */
    public static void retraceDispatch(IFormPlugin formPlugin, IFormView view, Map params, String callBack) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("tcct");
        // 实时任务
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setName(ResManager.loadKDString("白酒计税价格监测表生成任务", "PriceMonitorNewForm_0", "taxc-tcct", new Object[0]));
        // 指定任务ID（随机生成）
        String jobId = UUID.randomUUID().toString();
        jobInfo.setId(jobId);
        // 指定任务类
        jobInfo.setTaskClassname("kd.taxc.tcct.business.task.RetracePriceMonitorTask");
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, callBack);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("白酒计税价格监测表生成任务", "PriceMonitorNewForm_0", "taxc-tcct", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // 任务可转后台，不可停止
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setParams(params);
        // 按任务ID缓存任务参数
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("RetracePriceMonitor");
        cache.put(jobId, params.toString());
        // 指定点击处理类
        jobFormInfo.setClickClassName("kd.taxc.tcct.business.task.RetracePriceMonitorTaskClick");
        JobForm.dispatch(jobFormInfo, view);
    }

    /**
     * 获取当前日期月份的第一天
     *
     * @param date 日期
     * @return 当前月份的第一天
     */
    public static Date getFirstDayOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * 获取当前日期月份的最后一天
     *
     * @param date 日期
     * @return 当前月份的最后一天
     */
    public static Date getLastDayOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // getActualMaximum follows the real month length; for example, February in a leap year
        // gives 29. The time is then set to midnight, so the result is the start of the last day,
        // not its end.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date addMonth(Date date, long month) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, (int) month);
        // Months are added first and the day is then forced to 1, so the result is the first day
        // of the target month at midnight. The long is cast to int for Calendar.
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static List<Date> getDateByMonth(Date start, Date end) {
        List<Date> list = new ArrayList<>(12);
        if (start == null || end == null || start.after(end)) {
            return list;
        }
        // 从开始日期所在月的第一天起，逐月取到结束日期
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Normalizing to the first of the month at midnight makes every entry a month start. The
        // loop keeps the end date's own month whenever its first day is not after end; for
        // example, start on the 15th of month M and end on the 3rd of M+2 give three entries, and
        // a start and end in the same month give one.
        c.set(Calendar.DAY_OF_MONTH, 1);
        while (!c.getTime().after(end)) {
            list.add(c.getTime());
            c.add(Calendar.MONTH, 1);
        }
        return list;
    }

    public static long diffMonths(Date startDate, Date endDate) {
        Calendar calA = Calendar.getInstance();
        calA.setTime(startDate);
        Calendar calB = Calendar.getInstance();
        calB.setTime(endDate);
        int yearA = calA.get(Calendar.YEAR);
        int monthA = calA.get(Calendar.MONTH);
        int yearB = calB.get(Calendar.YEAR);
        int monthB = calB.get(Calendar.MONTH);
        // Only year and month count, and days are ignored. For example, a startDate in January and
        // an endDate in November of the previous year give 12*1 + (0 - 10) = 2. The result is
        // positive when the first argument falls in the later month.
        return 12L * (yearA - yearB) + (monthA - monthB);
    }
}
