/*
 * Contract for loading administrative divisions and their shapes into an
 * AdministrativeDivisionView; the load methods report results to the view instead of returning
 * them.
 */
package cn.dradavo.mapzone.wiget.offline.repository;

import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.DivisionNode;
import cn.dradavo.mapzone.wiget.offline.view.AdministrativeDivisionView;

public interface DivisionRepository {

    /**
     * 加载默认行政区
     */
    void loadDefaultDivisions(final AdministrativeDivisionView administrativeDivisionView);

    /**
     * 加载行政区
     *
     * @param areaCode                   父区域的zqcode
     */
    void loadDivisions(final AdministrativeDivisionView administrativeDivisionView, String areaCode);

    /**
     * 加载行政区图形
     */
    void loadShape(final AdministrativeDivisionView administrativeDivisionView, DivisionNode divisionNodeItem);

    /**
     * 重试次数
     */
    int getRetryLimit();

    /**
     * The remote implementation forwards its UrlProvider's start level here.
     */
    int getStartLevel();
}
