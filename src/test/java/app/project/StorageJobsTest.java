/*
 * Runs the storage jobs for projects and areas, device deployments, measurement periods and pipe
 * paths against the database that SelectionManager holds. Before each test, SelectionManager is
 * set up on the Robolectric application and a fixture project "Harbour" with area "North" is
 * created. After each test, Screens.dropApplication discards it, so every test starts from an
 * empty store. Each test works only through the SelectionManager accessors. It checks results by
 * comparing the ids of what it created with the ids that the lookups return.
 */
package app.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.attenuation.paths.PathSettings;
import app.attenuation.paths.PipePathFinder;
import app.db.repo.dao.PipeDao;
import app.db.repo.dao.SeriesDao;
import app.geo.model.GeoCoord;
import app.operating.OperatingType;
import app.pipe.Node2;
import app.pipe.PipeDiameter;
import app.pipe.PipeSegment2;
import app.selection.SelectionManager;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.node.NodeDeployment;
import eu.alvavan.common.android.model.db.MeasurementPeriod;
import eu.alvavan.zonescan.install.Screens;
import measurement.repeater.RepeaterDeployment2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The storage jobs through the app's own classes, on the database that SelectionManager opens
 * (as ZSIApplication starts it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StorageJobsTest {

    /**
     * One hour in milliseconds, used to space deployment times apart.
     */
    private static final long HOUR = 3600000L;

    private SelectionManager selection;
    private Project2<Date> project;
    private Area2 area;

    @Before
    public void openDatabase() {
        // init2 runs before getInstance because the instance fetched next is the one this test
        // works on.
        SelectionManager.init2(RuntimeEnvironment.getApplication());
        selection = SelectionManager.getInstance();
        // Every test shares this project and area; tests that need a selected project call
        // setProject themselves.
        project = selection.getMeasStore().createProject("Harbour", OperatingType.ALPHA);
        area = selection.getDayStats().createArea(project.getId(), "North");
    }

    /** Each test gets a fresh database: the singletons are dropped with the app. */
    @After
    public void closeDatabase() {
        Screens.dropApplication();
    }

    @Test
    public void projectWithAreaIsCreatedListedSelectedAndDeleted() {
        // The listing is expected in name order, not creation order: Airport was created after
        // Harbour, yet it comes first.
        Project2<Date> airport = selection.getMeasStore().createProject("Airport", OperatingType.NBIOT);

        List<ProjectItem> projects = new ProjectManager().getAllProjects();
        assertEquals(Arrays.asList("Airport", "Harbour"), Arrays.asList(projects.get(0).getName(), projects.get(1).getName()));
        assertEquals(area.getId(), selection.getDayStats().findAreaForProjectAndName(project.getId(), "North").getId());

        selection.setProject("Harbour");
        selection.setArea("North");
        assertEquals(area.getId(), selection.getAreaId());
        assertEquals("North", new ProjectManager().getCurrentProjectSummary().getProjectName());
        // a project whose stored area is gone leaves no area selected
        selection.storeDeploymentValue(airport.getId(), "proj.selected.area", "Gone");
        // Because Airport's stored area name matches no area, setProject finds nothing to restore
        // and the area id stays null.
        selection.setProject("Airport");
        assertNull(selection.getAreaId());

        // Deleting Harbour must also remove its areas, leaving only Airport in the listing.
        selection.getMeasStore().deleteProject(project.getId());
        assertNull(selection.getMeasStore().findProjectByName("Harbour"));
        assertTrue(selection.getDayStats().findAreasForProject(project.getId()).isEmpty());
        assertEquals(1, new ProjectManager().getAllProjects().size());
    }

    @Test
    public void devicesAreDeployedFoundBySerialAndAreaAndRedeployed() {
        // t0 is two hours ago and t1 is one hour ago, so the first logger deployment covers t0 to
        // t1 and both times lie in the past.
        Date t0 = new Date(System.currentTimeMillis() - 2 * HOUR);
        Date t1 = new Date(t0.getTime() + HOUR);
        GeoCoord coord = new GeoCoord(52.1, 5.1);

        // Serials 1001, 2001 and 3001 become an alpha, a repeater and a logger, each deployed into
        // North at the same coordinate at t0.
        int alphaId = selection.getPointStats().getOrCreateAlpha(1001).getId();
        LoggerDeployment2<Date> alpha = selection.getSampleStats().deployAlpha(alphaId, area.getId(), coord, t0);
        int repeaterId = selection.getSeriesStats().getOrCreateRepeater(2001).getId();
        RepeaterDeployment2<Date, Date> repeater = selection.getTrendStats().deployRepeater(repeaterId, area.getId(), coord, t0);
        int loggerId = selection.getSpanStats().getOrCreateLogger(3001).getId();
        NodeDeployment<Date, Date> logger = selection.getTimelineStats().deployLogger(loggerId, area.getId(), coord, t0);
        // The link to the alpha deployment is saved, and the assertion after the redeploy then
        // reads it back through getDeployment.
        logger.setAlphaDeployment(alpha);
        selection.getTimelineStats().saveDeployment(logger);

        assertEquals(alpha.getId(), selection.getSampleStats().findCurrentDeploymentForAreaAndSerialNo(area.getId(), 1001).getId());
        // The repeater is looked up by project, while the alpha and the logger are looked up by
        // area.
        assertEquals(repeater.getId(), selection.getTrendStats().findCurrentDeploymentForProjectAndSerialNo(project.getId(), 2001).getId());
        assertEquals(logger.getId(), selection.getTimelineStats().findCurrentDeploymentForAreaAndSerialNo(area.getId(), 3001).getId());
        assertEquals(Integer.valueOf(1), selection.getTimelineStats().countCurrentDeploymentsForArea(area.getId()));

        // Exchanging the alpha moves the logger over to the new alpha's deployment.
        int newAlphaId = selection.getPointStats().getOrCreateAlpha(1002).getId();
        // Replacing alpha 1001 with 1002 at t1 ends 1001's current deployment, and the reloaded
        // logger then points at the new deployment.
        LoggerDeployment2<Date> newAlpha = selection.getSampleStats().redeployAlpha(alphaId, newAlphaId, t1);
        assertNull(selection.getSampleStats().findCurrentDeploymentForAreaAndSerialNo(area.getId(), 1001));
        assertEquals(newAlpha.getId(), selection.getSampleStats().findCurrentDeploymentForAreaAndSerialNo(area.getId(), 1002).getId());
        assertEquals(newAlpha.getId(), selection.getTimelineStats().getDeployment(logger.getId()).getAlphaDeployment().getId());

        // Moving the logger ends its first deployment, which stays findable at its old time.
        NodeDeployment<Date, Date> moved = selection.getTimelineStats().deployLogger(loggerId, area.getId(), new GeoCoord(52.2, 5.2), t1);
        assertEquals(moved.getId(), selection.getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(project.getId(), 3001).getId());
        // t0 plus 1000 ms lies between t0 and t1, so the lookup at that time returns the first
        // deployment, not the moved one.
        assertEquals(logger.getId(), selection.getTimelineStats()
                .findDeploymentForProjectAndSerialNoAtTime(project.getId(), 3001, new Date(t0.getTime() + 1000)).getId());
        // Both deployments of the same logger count: the ended one and the moved one.
        assertEquals(2, selection.getTimelineStats().findDeploymentsForProject(project.getId()).size());
    }

    @Test
    public void measurementPeriodsAreStoredMergedAndReadBack() {
        // A fixed millisecond value keeps the dates reproducible; night2 is one day later and
        // farAway is 400 days later.
        Date night1 = new Date(1700000000000L);
        Date night2 = new Date(night1.getTime() + 24 * HOUR);
        Date farAway = new Date(night1.getTime() + 400 * 24 * HOUR);

        // Each call stores a single-day range for North. The adjacent nights 1 and 2 come back as
        // one period from night1 to night2, and farAway comes back as its own period, which gives
        // 2 periods with the latest first.
        selection.getIntervalStats().setRange(night1, night1, area.getId(), 2160);
        selection.getIntervalStats().setRange(night2, night2, area.getId(), 2160);
        selection.getIntervalStats().setRange(farAway, farAway, area.getId(), 2160);

        List<MeasurementPeriod> periods = SelectionManager.getDatabaseManager().getDb()
                .getMeasurementPeriodDao().findMeasurementPeriodsForProject(project.getId());
        assertEquals(2, periods.size());
        assertEquals(farAway, periods.get(0).getStartDate());
        assertEquals(night1, periods.get(1).getStartDate());
        assertEquals(night2, periods.get(1).getEndDate());
    }

    /**
     * Two loggers at the ends of a pipe that forks: the straight pipe and the detour over the
     * branch are both found, the direct one first.
     */
    @Test
    public void attenuationPathsAreFoundBetweenTwoLoggers() {
        // Harbour is selected before the pipe store and the data provider are used.
        selection.setProject("Harbour");
        PipeDao<Date> pipes = selection.getBucketStats();
        // Segment 0 is the straight pipe, and its end nodes a and b receive the two loggers.
        List<PipeSegment2<Date>> segments = Screens.forkedPipes(project);
        Node2 a = segments.get(0).getNode1();
        Node2 b = segments.get(0).getNode2();

        SeriesDao<?, Date, Date, Date> loggers = selection.getTimelineStats();
        NodeDeployment<Date, Date> la = loggers.deployLogger(selection.getSpanStats().getOrCreateLogger(11).getId(), area.getId(), a.getCoord(), new Date());
        NodeDeployment<Date, Date> lb = loggers.deployLogger(selection.getSpanStats().getOrCreateLogger(12).getId(), area.getId(), b.getCoord(), new Date());
        // Assigning each pipe node to a logger deployment lets the path finder start from the
        // deployment ids la and lb.
        pipes.assignPipeNode(a, la);
        pipes.assignPipeNode(b, lb);

        // The test depends on these settings only in that they admit both routes between a and b.
        PathSettings settings = new PathSettings(1000, 60, 1200, PipeDiameter.DIAM_100);
        List<List<PipeSegment2<?>>> paths = PipePathFinder.<PipeSegment2<?>, Date>createForNodes(
                settings, selection.getDataProvider(), project.getId(), la.getId(), lb.getId()).getPaths();

        // The first path is the single straight segment. The second is the two-segment detour,
        // which starts at node a and does not reuse the straight segment.
        assertEquals(2, paths.size());
        assertEquals(1, paths.get(0).size());
        assertEquals(segments.get(0).getId(), paths.get(0).get(0).getId());
        assertEquals(2, paths.get(1).size());
        assertEquals(a.getId(), paths.get(1).get(0).getNode1().getId());
        assertFalse(paths.get(1).contains(paths.get(0).get(0)));
        // After the assignment, refreshPipeNode finds a pipe node for la.
        assertNotNull(selection.getBucketStats().refreshPipeNode(la));
    }
}
