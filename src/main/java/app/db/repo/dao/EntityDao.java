package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.geo.model.Coordinate;
import app.sensor.deployment.Area2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.Picture;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Deployment store per project; DD is the concrete deployment type that lookups return.
 */
public interface EntityDao<DD extends Deployment<?, DT>, DA, DT> {

    /**
     * Accepts any Deployment with the same DT, not only DD.
     */
    void saveItem(Deployment<?, DT> item);

    @NonNull
    DD addItem(final int projectId, final int index, final Coordinate coord, final DT key);

    /**
     * May return null, so callers must check before using the removed item.
     */
    @Nullable
    DD removeItem(final int projectId, final int index);

    /**
     * Boxed Integer, but annotated never null.
     */
    @NonNull
    Integer countItems(final int projectId);

    @NonNull
    List<? extends DD> getItemsFor(final Integer id);

    @NonNull
    List<? extends DD> getActiveItems(final int projectId);

    @NonNull
    List<? extends DD> getItems(final int projectId);

    @NonNull
    List<? extends DD> findItems(int projectId, DA from);

    /**
     * from is required and until may be null.
     */
    @NonNull
    List<? extends DD> findItemsBetween(int projectId, @NonNull DT from, @Nullable DT until);

    @NonNull
    List<? extends DD> findItemsForKey(final int projectId, DA from);

    @Nullable
    DD findItemById(int itemId);

    @Nullable
    DD findItem(int projectId, int deviceIndex, DT datePacked);

    @Nullable
    DD findItemByValue(int projectId, int addr, DT datePacked);

    @Nullable
    Integer findItemIndex(final int id);

    @Nullable
    DD findItemAt(int projectId, int index);

    @Nullable
    Picture findPicture(int projectId, int resId);

    void savePicture(Picture valueAt);

    /**
     * Returns Integer keys mapped to items; the result is annotated non-null.
     */
    @NonNull
    Map<Integer, ? extends DD> getItemsByIds(Collection<Integer> projectIds);

    /**
     * area, device and current are required, while coord has no annotation.
     */
    @NonNull
    DD createItem(@NonNull Area2 area, @NonNull Device<DT> device, Coordinate coord, @NonNull DT current);

    @NonNull
    Integer countChildren(int id);

    Picture getDefaultPicture();

}
