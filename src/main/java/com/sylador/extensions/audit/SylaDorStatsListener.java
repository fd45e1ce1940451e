package com.sylador.extensions.audit;

/**
 * SylaDorStatsListener is the extension interface for auditing server statistics. Audit calls it
 * on the audit thread every Audit.StatsInterval seconds.
 */
public interface SylaDorStatsListener {

    void onStats(SylaDorStatsListener$StatsEvent event);
}
