package com.lanravex.lbsdk.models;

public class LBQuotaRule extends LBAppointment {
    public String queueId;
    public LBRule rule;

    @Override
    public int compareTo(LBAppointment appointment) {
        if (appointment instanceof LBQuotaRule)
        {
            LBQuotaRule quotaRule = (LBQuotaRule)appointment;
            // Orders by rule.quota, so both rules must be non-null. Equal quotas compare as 0.
            return (rule.quota < quotaRule.rule.quota) ? -1 : ((rule.quota == quotaRule.rule.quota) ? 0 : 1);
        } else {
            // Anything that is not a quota rule is compared by LBAppointment's own ordering.
            return super.compareTo(appointment);
        }
    }
}
