/*
 * Stores an image record as the picture of the deployment that the context's cell reference points
 * to. It picks the DAO that matches the deployment's class. An existing picture for the project
 * and deployment is overwritten; otherwise a new one is created. When there is no cell reference,
 * nothing is stored.
 */
package app.logger.importer;

import app.pelriro.ImportContext;
import app.db.repo.dao.EntityDao;
import app.protocol.records.RawBytes;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Picture;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.node.NodeDeployment;
import measurement.repeater.RepeaterDeployment2;

/**
 * Imports an image chunk for the current deployment
 *
 */
public class ImageChunkImporter {
    private ImportContext<?, ?, ?> context;

    public ImageChunkImporter(ImportContext<?, ?, ?> context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    public void importImage(RawBytes<?, ?> chunk) {
        Deployment<?, ?> ref = context.getCellRef();

        if(ref != null) {
            EntityDao entityDao;

            // The first matching instanceof check decides the DAO, and any other deployment class
            // aborts with a RuntimeException.
            if (ref instanceof LoggerDeployment2) {
                entityDao = context.getSource().getLinkDao();
            } else if(ref instanceof RepeaterDeployment2) {
                entityDao = context.getSource().getTrackDao();
            } else if(ref instanceof NodeDeployment) {
                entityDao = context.getSource().getSeriesDao();
            }
            else {
                throw new RuntimeException("Unsupported deployment type: " + ref.getClass());
            }

            // Looking up by project id and deployment id keeps one picture per deployment, so
            // re-importing replaces the image data.
            Picture picture = entityDao.findPictureForDeployment(context.getProject().getId(), ref.getId());

            if (picture == null) {
                picture = entityDao.newPicture();
            }

            // The MIME type is always set to image/jpeg, whatever the bytes contain.
            picture.setMimeType("image/jpeg");
            picture.setImageData(chunk.bytes);
            picture.setDeployment(ref);
            entityDao.savePicture(picture);
        }
    }
}
