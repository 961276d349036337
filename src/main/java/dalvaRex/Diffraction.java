/*
 * Models a closed polygon outline as discrete points and builds TIArrayTH, a complex matrix with
 * one row per source and one column per edge point. The constructor places nSegment points
 * strictly inside each side and gives each an inward unit normal and a weight based on its length.
 * It also caches every source-to-point distance and angle cosine, which never change afterward.
 * setup then fills TIArrayTH for a wavenumber from those caches, and skips the work when the
 * wavenumber is unchanged. Both steps fill rows only for owner.activeChannels sources, and setup
 * needs TIArrayTH to have been allocated.
 */
package dalvaRex;

import Jampack.JampackException;
import Jampack.Z;
import Jampack.Zmat;

    /**
     * Computes the information necessary to propagate waves from the sources
     * to points along a closed diffraction edge.
     */
    public class Diffraction {
        public int nEdge;
        public double[][] xEdge;
        /**
         * Indexed [source][edge point]; setup only reads these.
         */
        double[][] distance;
        double[][] cosAngle;
        double[] edgeWeight;
        /**
         * Must be in the reciprocal of distance's units, since the phase is wavenumber × distance.
         */
        double wavenumber;
        public Zmat TIArrayTH;
        int nVertex;
        int nSource;
        double[] vertexX;
        double[] vertexY;
        double[][] sourcePos;

        final BX owner;

        /**
         * Create a diffraction model based on a set of vertices. The list of
         * vertices passed to this constructor must be ordered, and the edge will
         * then loop back around from the last to the first point. The x and y
         * coordinates of each of the N vertices are stored in a pair of arrays
         * with N entries. Each of the edges defined by adjacent vertices gets the
         * specified number of evenly spaced "edge points" that are used in the
         * calculations; their z coordinate is zero. The weight for each edge
         * point is the spacing between the points multiplied by the specified
         * factor. Use the setup method to initialize the Green's function for a
         * specified wavenumber.
         */
        public Diffraction(BX bx, double[][] sourcePos, double[] vertexX, double[] vertexY,
                              int nSegment, double weightFactor) {
            owner = bx;
            // vertexY must be as long as vertexX; only the length of vertexX is used.
            nVertex = vertexX.length;
            nSource = sourcePos.length;
            // Every vertex contributes nSegment points lying strictly between it and the next
            // vertex, so nEdge is exact and the vertices themselves never become edge points.
            nEdge = nVertex * nSegment;
            // Each row is [x, y, z] for one edge point, in side order.
            xEdge = new double[nEdge][3];
            distance = new double[nSource][nEdge];
            edgeWeight = new double[nEdge];

            cosAngle = new double[nSource][nEdge];
            this.sourcePos = sourcePos;
            this.vertexX = vertexX;
            this.vertexY = vertexY;

            int iEdge = 0;
            // Calculate x,y position of the center of the vertices
            double cx = 0;
            double cy = 0;
            for (int iVertex = 0; iVertex < nVertex; iVertex++) {
                cx += vertexX[iVertex];
                cy += vertexY[iVertex];
            }
            // The plain mean of the vertices is used only to decide which way each normal faces.
            // The test in the loop below measures from the side's midpoint.
            cx /= nVertex;
            cy /= nVertex;
            for (int iVertex = 0; iVertex < nVertex; iVertex++) {
                // The modulo closes the loop, so the last vertex pairs with the first.
                double sx = vertexX[(iVertex + 1) % nVertex] - vertexX[iVertex];
                double sy = vertexY[(iVertex + 1) % nVertex] - vertexY[iVertex];
                double sLength = Math.sqrt(sx * sx + sy * sy);
                // Dividing by nSegment + 1 while placing points at steps 1..nSegment keeps both
                // end vertices out. For example, a side of length 10 with nSegment 4 gives spacing
                // 2 and points at 2, 4, 6 and 8.
                double delx = sx / (nSegment + 1);
                double dely = sy / (nSegment + 1);
                // The spacing between neighbouring points on this side, which becomes each point's
                // weight before weightFactor.
                double delta = Math.sqrt(delx * delx + dely * dely);
                // This is the unit normal (sy, -sx) / length. Two equal adjacent vertices give
                // zero length and NaN normals.
                double vix =  sy / sLength;
                double viy = - sx / sLength;

                // if dot product of the normal and the vector pointing to the center of the vertices
                // is negative then it is looking in the wrong direction and the sign needs to be flipped
                if (vix * (cx - (vertexX[iVertex] + sx / 2)) + viy * (cy - (vertexY[iVertex] + sy / 2)) < 0) {
                    vix *= -1;
                    viy *= -1;
                }

                for (int iPoint = 0; iPoint < nSegment; iPoint++) {
                    // Steps start at 1 from the vertex, matching the spacing above.
                    xEdge[iEdge][0] = vertexX[iVertex] + (iPoint + 1) * delx;
                    xEdge[iEdge][1] = vertexY[iVertex] + (iPoint + 1) * dely;
                    xEdge[iEdge][2] = 0;
                    edgeWeight[iEdge] = delta * weightFactor;

                    // Rows are filled for bx.activeChannels sources while the arrays have
                    // sourcePos.length rows, so activeChannels must not exceed the number of source
                    // positions.
                    for (int iMic = 0; iMic < bx.activeChannels; iMic++) {
                        // (mx, my, mz) points from the source to the edge point; edge points sit
                        // at z 0, so mz is just the negated source height.
                        double mx = xEdge[iEdge][0] - sourcePos[iMic][0];
                        double my = xEdge[iEdge][1] - sourcePos[iMic][1];
                        double mz = xEdge[iEdge][2] - sourcePos[iMic][2];
                        distance[iMic][iEdge] = Math.sqrt(mx * mx + my * my + mz * mz);
                        // This is the cosine between the inward normal and the vector from the
                        // source to the edge point. A source sitting on an edge point gives a zero
                        // distance and NaN.
                        cosAngle[iMic][iEdge] = (vix * mx + viy * my) / (distance[iMic][iEdge]);
                    }
                    iEdge++;
                }
            }

            // Allocate the transfer matrix
            try {
                // If allocation fails, the error is reported and TIArrayTH stays null.
                TIArrayTH = new Zmat(nSource, nEdge);
            } catch (JampackException e2) {
                bx.showError("Error creating diffraction.");
                return;
            }
        }

        /**
         * Initialize the Green's function for a new wavenumber
         */
        public void setup(double newWavenumber) {
            int iFrequency = 1;
            int iEdge, iMic;
            Z gc = new Z();
            Z gd = new Z();
            Z ge = new Z();
            Zmat diffArray;
            int matrixBase = 0;

            // Recomputing is skipped when the wavenumber is unchanged. Because the field starts at
            // 0, calling setup(0) on a new object leaves the matrix unfilled.
            if (newWavenumber != wavenumber) {
                wavenumber = newWavenumber;

                diffArray = TIArrayTH;
                // The matrix base index is added to both row and column, so iMic and iEdge stay
                // zero-based here.
                matrixBase = diffArray.bx;
                // Each entry depends only on the cached distance, cosine and weight of its own
                // pair, so the order of filling does not matter.
                for (iEdge = 0; iEdge < nEdge; iEdge++) {
                    for (iMic = 0; iMic < owner.activeChannels; iMic++) {
                        double dis = distance[iMic][iEdge];
                        double phase = wavenumber * dis;

                        // calculate the exp(jkr) component of the green's function in gc
                        gc.re = Math.cos(phase);
                        gc.im = Math.sin(phase);

                        // calculate the (-1/r + jk) component of the green's function in gd
                        gd.re = - 1 / dis;
                        gd.im = wavenumber;
                        // Combined, each entry is -cosAngle * weight / (pi * r) * exp(jkr) * (jk -
                        // 1/r).
                        ge.Times(gc, gd);
                        // Then ge is scaled by 1/r, -1/π, the cosine and the weight in turn, with
                        // ge as both operand and result each time.
                        ge.Times(1 / dis, ge);
                        ge.Times(- 1 / Math.PI, ge);
                        ge.Times(cosAngle[iMic][iEdge], ge);

                        ge.Times(edgeWeight[iEdge],ge);
                        diffArray.put(iMic +matrixBase, iEdge +matrixBase,ge);
                    }
                }
            }
        }

    }
