/*
 * Collects static geometry helpers for 2D and 3D vectors, line equations, angles, polygon offsets
 * and bounding boxes, built on libGDX math types with one JOML variant. Most methods are
 * independent pure functions that return new vectors, but some write into their arguments: round,
 * abs through its out vector, setWinding, calculateRecline and the indices array of indexMesh. The
 * offset and contour helpers rely on the angle, line-equation and intersection helpers further
 * down, and the bounding-box helpers feed calculateCenter and the UV mapping in indexMesh. The
 * only shared state is the set of constant axis-permutation matrices and the native loading done
 * once in the static block.
 */
package dressing.mathutils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.GdxNativesLoader;

import geometry.Box;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.joml.Vector2f;

public class MathUtilities {

    public static Random rnd;

    static {
        // Loads libGDX's native libraries when the class is first used, so these helpers can run
        // without a started libGDX application, as main does.
        GdxNativesLoader.load();
    }

    /**
     * libGDX's Matrix3 reads this array column by column, so the matrix maps (x, y, z) to (z, x,
     * 0): the input y component never reaches the result.
     */
    public static final Matrix3 satgeToWorldTransform = new Matrix3(new float[]

    {
            0, 1, 0,
            0, 0, 0,
            1, 0, 0
    });

    /**
     * Read column by column, this maps (x, y, z) to (y, z, x), a cyclic permutation of the axes
     * with no scaling.
     */
    public static final Matrix3 worldToStageTransform = new Matrix3(new float[]
    {
            0, 0, 1,
            1, 0, 0,
            0, 1, 0
    });


    /**
     * Column-major like the 3x3 versions: maps (x, y, z, w) to (y, z, x, w), with no translation
     * because the last column is (0, 0, 0, 1).
     */
    public static final Matrix4 screenToWorldTransform = new Matrix4(new float[]
    {
            0, 0, 1, 0,
            1, 0, 0 ,0,
            0, 1, 0, 0,
            0, 0, 0, 1
    });


    public static Vector2 toVector2(Matrix23 projection, Vector3 vector)
    {
        return projection.mult(vector);
    }


    /**
     * Returns viewport-matrix times camera.projection, which takes view-space points to pixel
     * coordinates; the camera's view matrix is not included, so callers must pass points already
     * in view space.
     */
    public static Matrix4 screenSpaceTransform(Camera camera)
    {
        // Scale and offset are both half the window size, so NDC -1 maps to 0 and +1 maps to the
        // full width or height; with an 800-pixel width, x = -1 gives 0 and x = 1 gives 800.
        Vector3 scale = new Vector3(Gdx.graphics.getWidth() / 2f, Gdx.graphics.getHeight() / 2f, 1);
        Vector3 offset = scale.cpy().scl(1, 1, 0);
        // setToTranslationAndScaling yields translate times scale, so NDC is scaled first and then
        // shifted; z keeps its scale of 1 and gets no offset.
        Matrix4 ndcToScreen = new Matrix4().setToTranslationAndScaling(offset, scale);
        return ndcToScreen.mul(camera.projection);
    }


    /**
     * Each component is read before it is written, so out may be the same instance as v.
     */
    public static void abs(Vector3 v, Vector3 out)
    {
        out.x = Math.abs(v.x);
        out.y = Math.abs(v.y);
        out.z = Math.abs(v.z);
    }


    /**
     * Extracts the rotation part of the specified transformation matrix (removes the scaling parameters)
     * @param transform
     * @return
     */
    public static Matrix3 extractRotation(Matrix4 transform)
    {
        Vector3 scale = new Vector3();
        // getScale fills one length per basis axis; if any axis has zero length its reciprocal
        // below becomes infinite and the result is unusable.
        transform.getScale(scale);
        float[] scalingValue = {
                1f / scale.x, 0       ,0,
                0       ,1f / scale.y ,0,
                0       ,0            ,1f / scale.z,
        };

        // set(Matrix4) keeps only the upper-left 3x3, dropping translation; mulLeft computes S
        // times R, which divides row i by the i-th scale factor.
        Matrix3 rotationTransform = new Matrix3().set(transform);
        rotationTransform.mulLeft(new Matrix3(scalingValue));

        return rotationTransform;
    }



    public static Quaternion getQuaterionFromBasis(Vector3 xAxis, Vector3 yAxis, Vector3 zAxis)
    {
        // setFromAxes treats the three vectors as the axes of a rotation matrix, so they should be
        // orthonormal for the quaternion to be a pure rotation.
        return new Quaternion().setFromAxes(
                xAxis.x, xAxis.y, xAxis.z,
                yAxis.x, yAxis.y, yAxis.z,
                zAxis.x, zAxis.y, zAxis.z);
    }


    public static Vector2 bezierQuadratic(Vector2 P0, Vector2 P1, Vector2 P2, float t)
    {
        // Bernstein weights of a quadratic Bezier; at t = 0.5 they are 0.25, 0.5 and 0.25, so the
        // curve point is a quarter of P0 plus half of P1 plus a quarter of P2. The weights sum to
        // 1 for any t.
        float a0 = (float) Math.pow((1 - t), 2),
                a1 = 2 * t * (1 - t),
                a2 = (float) Math.pow(t, 2);

        // The control points are copied before scaling, so the caller's vectors are left
        // untouched.
        Vector2 v0 = P0.cpy().scl(a0),
                v1 = P1.cpy().scl(a1),
                v2 = P2.cpy().scl(a2);

        return v0.add(v1).add(v2);
    }

    public static void round(Vector3 vector, float precision)
    {
        // Rounds in place to `precision` decimal places: 1.23456 with precision 2 becomes 123.456,
        // rounds to 123 and scales back to 1.23. Math.round sends halves toward positive infinity,
        // so -1.235 gives -1.23 rather than -1.24.
        double x = vector.x * Math.pow(10, precision),
                y = vector.y * Math.pow(10, precision),
                z = vector.z * Math.pow(10, precision);

        x = Math.round(x);
        y = Math.round(y);
        z = Math.round(z);

        x = x* Math.pow(10, -precision);
        y = y* Math.pow(10, -precision);
        z = z* Math.pow(10, -precision);

        // The result goes back through float, so the rounded value is the nearest float and may
        // not be exactly the decimal.
        vector.set((float)x, (float)y, (float)z);
    }

    public static void round(Vector2 vector, float precision)
    {
        // Same decimal rounding as the Vector3 overload, applied in place to x and y only.
        double x = vector.x * Math.pow(10, precision),
                y = vector.y * Math.pow(10, precision);

        x = Math.round(x);
        y = Math.round(y);

        x = x* Math.pow(10, -precision);
        y = y* Math.pow(10, -precision);

        vector.set((float)x, (float)y);
    }


    public static Vector2 getDeviateVector(Vector2 origin, Vector2 u, float angle, float scale)
    {
        // Rotates u counterclockwise by `angle` degrees, negates it, and sets it to length `scale`
        // from origin. For u = (1, 0), angle 90 and scale 2, the rotated vector is (0, 1), so the
        // result is origin + (0, -2).
        float angleR = (float) Math.toRadians(angle);
        Vector2 v = new Vector2();
        float x = (float) (u.x * Math.cos(angleR) - u.y * Math.sin(angleR)),
                y = (float) (u.y * Math.cos(angleR) + u.x * Math.sin(angleR));

        // nor() leaves a zero vector unchanged, so a zero u returns origin itself.
        v.set(-x, -y).nor().scl(scale);
        v.add(origin);
        return v;
    }


    public static float getRotation(Vector2 v)
    {
        // atan2 takes (x, y) rather than (y, x), so the angle is measured from +Y toward +X: (0,
        // 1) gives 0, (1, 0) gives 90 and (0, -1) gives 180.
        return (float) Math.toDegrees(Math.atan2(v.x, v.y));
    }


    /**
     * Calcule l'angle non signé entre les deux vecteurs dans le repère du monde.<br>
     * Renvoie un angle en degrés.
     * @param a
     * @param b
     * @return
     */
    public static float getUnsignedAngle(Vector3 a, Vector3 b)
    {
        // Unlike calculateUnsignedAngle, the cosine is not clamped, so rounding that pushes it
        // just past 1 or -1, or a zero-length vector, produces NaN.
        double angle = Math.acos(a.dot(b) / (a.len() * b.len()));
        return (float) Math.abs(Math.toDegrees(angle));
    }


    /**
     * Return an angle in RAD
     * @param a
     * @param b
     * @return
     */
    public static float signedAngle(Vector2 a, Vector2 b)
    {
        // atan2(cross, dot) gives the counterclockwise angle from a to b in (-PI, PI]; a = (1, 0)
        // and b = (0, 1) give cross 1 and dot 0, hence PI/2.
        return (float) Math.atan2(b.y * a.x - b.x*a.y, b.x*a.x + b.y*a.y);
    }




    /**
     * Calcule l'angle signé entre les deux vecteurs par rapport au vecteur normal.<br>
     * Renvoie un angle en degrés.
     * @param a
     * @param b
     * @return
     */
    public static float getSignedAngle(Vector3 a, Vector3 b, Vector3 normal)
    {
        // The magnitude comes from acos, in [0, 180] degrees; the cosine is not clamped, so
        // zero-length or nearly parallel inputs can give NaN.
        float cosin = a.dot(b) / (a.len() * b.len());
        double angle = Math.acos(cosin);

        // The sign depends on whether a x b points against the reference normal. Parallel vectors
        // give a zero cross product, which is not opposite to anything, so they keep a positive
        // sign.
        Vector3 n = a.cpy().crs(b);

        if (n.hasOppositeDirection(normal))
            angle *= -1;

        return (float) Math.toDegrees(angle);
    }



    /**
     * Rotation du point par apport à l'origine du repère d'un angle donné en degrés.
     * @param origin
     * @param point
     * @param degree
     * @return
     */
    public static Vector2 rotate(Vector2 origin, Vector2 point, float degree)
    {

        // Rotates point counterclockwise about origin: origin (1, 1), point (2, 1) and 90 degrees
        // give offset (1, 0), then (0, 1), then (1, 2).
        Vector2 m = point.cpy().sub(origin);

        double angle = Math.toRadians(degree);

        Vector2 image = new Vector2();
        image.x = (float) (Math.cos(angle)* m.x - Math.sin(angle)*m.y);
        image.y = (float) (Math.sin(angle)*m.x + Math.cos(angle)*m.y);

        // Rounding to four decimals removes residue such as cos(90 degrees) evaluating to about
        // 6e-17, so right-angle rotations land on exact coordinates.
        image.x = Math.round(image.x * 10000f)/10000f;
        image.y = Math.round(image.y * 10000f)/10000f;

        image.add(origin);

        return image;
    }



    /**
     * Shoelace formula: half the sum of cross products of consecutive vertices. The unit square
     * (0,0), (1,0), (1,1), (0,1) gives terms 0, 1, 1, 0, so 1; a clockwise order gives -1. An
     * empty array throws when vertices[0] is read.
     */
    public static float signedArea(Vector2... vertices)
    {
        float sum = 0f;
        ArrayList<Vector2> verticesList = new ArrayList<Vector2>();
        verticesList.addAll(Arrays.asList(vertices));
        // Appending the first vertex closes the polygon, so the loop's i + 1 reaches it on the
        // last edge without a modulo.
        verticesList.add(vertices[0]);
        for (int i = 0; i < vertices.length; i++)
        {
            sum += verticesList.get(i).crs(verticesList.get(i+1));
        }

        return sum/2f;
    }





    public static  Vector2 middlepoint(Vector2 point1,Vector2 point2 ){

        // Half the absolute difference added to the smaller value equals the plain average: x
        // values 2 and 6 give 2 + 2 = 4.
        float x= (Math.abs(point1.x-point2.x)/2f)+Math.min(point1.x,point2.x);
        float y=(Math.abs(point1.y-point2.y)/2f)+Math.min(point1.y,point2.y);
        return new Vector2(x,y);

    }





    public static Vector3 rotate(Vector3 origin, Vector3 point, float degree)
    {

        // The copy keeps the caller's point unchanged. The rotation is in the XY plane about
        // origin's x and y; origin.z is ignored and the point's own z is carried through
        // unchanged.
        point = point.cpy();
        point.x -= origin.x;
        point.y -= origin.y;

        double angle = Math.toRadians(degree);

        Vector3 image = new Vector3();
        image.x = (float) (Math.cos(angle)*point.x - Math.sin(angle)*point.y);
        image.y = (float) (Math.sin(angle)*point.x + Math.cos(angle)*point.y);

        image.x = Math.round(image.x * 10000f)/10000f;
        image.y = Math.round(image.y * 10000f)/10000f;

        image.x+=origin.x;
        image.y+=origin.y;

        image.z = point.z;

        return image;
    }



    public static Vector2 droitmedianne(Vector2 point1,Vector2 point2){

        Vector2 droitMed=new Vector2();
        // Returns the perpendicular bisector of the two points as slope (x) and intercept (y) of y
        // = slope*x + intercept, found by equating squared distances to both points. For (0, 0)
        // and (2, 2) the slope is -1 and the intercept 2. Points with equal y give a vertical
        // bisector and a division by zero, yielding infinite or NaN values.
        droitMed.x=(point1.x-point2.x)/(point1.y-point2.y)*(-1);
        droitMed.y=(((float)Math.pow(point1.x,2) + (float)Math.pow(point1.y,2) - (float)Math.pow(point2.x,2) - (float)Math.pow(point2.y,2))/(2*(point1.y-point2.y)));

        return droitMed;


    }







    /**
     * Renvoie l'angle en radian
     * @param u
     * @param v
     * @return
     */
    public static float calculateUnsignedAngle(Vector2 u, Vector2 v)
    {
        // u.len() * v.len() is zero for a zero vector, giving NaN; NaN fails both clamp tests
        // below and passes straight through to acos.
        float cos = u.dot(v) / (u.len() * v.len());


        // Rounding can push the cosine of nearly parallel unit vectors slightly past 1, where acos
        // returns NaN; the clamps keep it inside [-1, 1].
        if(cos > 1.0f) {  cos = 1.0f; }


        if(cos < -1.0f) { cos = -1.0f; }


        double angle = (float) Math.acos(cos);
        return (float) angle;
    }







    public static float[] solveQuadraticEquation(float a, float b, float c)
    {
        float[] solutions = new float[2];

        // Negative discriminant leaves the array as {0, 0}, which cannot be told apart from a
        // double root at 0. a = 0 divides by zero and gives infinite or NaN entries.
        double delta = Math.pow(b, 2) - 4 * a * c;

        if (delta >= 0)
        {
            delta = Math.sqrt(delta);
            // The minus root goes first: a = 1, b = -3, c = 2 gives delta 1, x1 = (3 - 1)/2 = 1
            // and x2 = (3 + 1)/2 = 2. For a positive a, x1 is never larger than x2.
            double x1 = -b - delta,
                    x2 = -b + delta;
            x1 /= 2 * a;
            x2 /= 2 * a;

            solutions[0] = (float) x1;
            solutions[1] = (float) x2;
        }

        return solutions;
    }



    public static Vector2 calculeCentreCercle(Vector2 p1 , Vector2 p2, Vector2 p3){


        // The circumcenter is where the perpendicular bisectors of p1p2 and p2p3 meet. These are
        // the midpoints of those two sides.
        Vector2 med1=new Vector2((p1.x+p2.x)/2,(p1.y+p2.y)/2);
        Vector2 med2=new Vector2((p2.x+p3.x)/2,(p2.y+p3.y)/2);

        // A second point on each bisector: the half-side from the midpoint is turned 90 degrees
        // and moved back onto the midpoint.
        Vector2 dmed1 = p2.cpy().sub(med1).rotate(90).add(med1);
        Vector2 dmed2 = p3.cpy().sub(med2).rotate(90).add(med2);

        float[] d1 = calculateLineEquation(med1, dmed1),
                d2 = calculateLineEquation(med2, dmed2);

        Vector3 lineParams1 = new Vector3(d1[0], d1[1], d1[2]),
                lineParams2 = new Vector3(d2[0], d2[1], d2[2]);
        // Collinear inputs give parallel bisectors, so there is no single intersection. For
        // (0,100), (0,0), (100,0), as in main, the center is (50, 50).
        return getIntersectionPoint(lineParams1, lineParams2);


    }


    /**
     * Renvoie les coordonnés de l'équation de droite entre deux points passé en argument
     * @param p1 un point de la droite
     * @param p2 un second point de la droite
     * @return l'un tableau de trois float contenant les paramètres de la droite : ax+by+c=0
     */
    public static float[] calculateLineEquation(Vector2 p1, Vector2 p2)
    {
        // The normal is the director turned +90 degrees, and c is chosen so that p1 satisfies a*x
        // + b*y + c = 0. For p1 (0,0) and p2 (1,1) the result is -x + y + 0 = 0. Equal points give
        // all zeros.
        Vector2 director = p2.cpy().sub(p1);
        Vector2 normal = new Vector2(-director.y, director.x);

        float[] params = new float[3];
        params[0] = normal.x;
        params[1] = normal.y;
        params[2] = -p1.dot(normal);

        return params;

    }




    /**
     * Renvoie les coordonnés de l'équation de droite entre deux points passé en argument
     * @param p1
     * @param p2
     * @return
     */
    public static Vector2 calculatelineequation(Vector2 p1,Vector2 p2){

        Vector2 lineparam=new Vector2();
        // Slope-intercept form y = x*m + k, returned as (m, k): (0, 1) and (2, 5) give m = 2 and k
        // = 1. Points with equal x divide by zero.
        lineparam.x=(p1.y-p2.y)/(p1.x-p2.x);
        lineparam.y=p1.y-(lineparam.x*p1.x);

        return lineparam;

    }




    /**
     * Calcule la distance entre le point donné et le segment définit par start-end.
     * @param point
     * @param start
     * @param end
     * @return
     */
    public static float distance(Vector3 point, Vector3 start, Vector3 end)
    {
        // Distance to the segment, not the infinite line: the foot of the perpendicular is used
        // only if it lies on the segment, otherwise the nearer endpoint is used.
        Vector3 pm = projectPoint(point,start,end);

        // The 0.01 tolerance is an absolute length, passed on to lineSegmentContainspoint's
        // sum-of-distances test.
        if (lineSegmentContainspoint(pm, start, end, 0.01f))
        {
            return pm.sub(point).len();
        }
        else
        {
            Vector3 ps = point.cpy().sub(start),
                    pe = point.cpy().sub(end);

            return Math.min(ps.len(), pe.len());
        }
    }


    //Project the point on the line defined by start-end
    public static Vector3 projectPoint(Vector3 point, Vector3 start, Vector3 end)
    {
        // a and b are |sm||se|cos and |sm||se|sin of the angle at start, so b divided by the
        // hypotenuse of (a, b) is that angle's sine, independent of the lengths.
        Vector3 se = end.cpy().sub(start);
        Vector3 sm = point.cpy().sub(start);

        float a = sm.dot(se);
        float b = sm.cpy().crs(se).len();
        // a = b = 0 only when point equals start or start equals end; 0/0 is NaN and the point
        // itself, not a copy, is returned.
        float sinusOfAngle = b /new Vector2(a,b).len();
        if (!Float.isNaN(sinusOfAngle))
        {
            float angle = (float) Math.toDegrees(Math.asin(sinusOfAngle));
            // asin only gives angles up to 90 degrees, so a negative dot product means the angle
            // is really obtuse and is mirrored to 180 minus the angle.
            if (se.dot(sm) < 0)
            {
                angle = 180f - angle;//Point sm is obtuse
            }
            // Scales se by |sm|cos(angle)/|se|, the signed projection length over |se|. Start
            // (0,0,0), end (2,0,0) and point (1,1,0) give a 45 degree angle and factor 0.5, hence
            // (1, 0, 0).
            Vector3 projection = se.cpy().scl((float) (Math.cos(Math.toRadians(angle)) * sm.len() / se.len())).add(start);
            return projection;
        }
        else return point;
    }

    //Project the point on the line defined by start-end
    public static Vector2 projectPoint(Vector2 point, Vector2 start, Vector2 end)
    {
        Vector2 se = new Vector2(end).sub(start);
        Vector2 sm = new Vector2(point).sub(start);

        // Scalar projection of sm onto se, laid along the unit direction from start. The result
        // lies on the infinite line and may fall outside the segment. A zero-length segment
        // divides by zero.
        float norm = sm.dot(se)/se.len();
        return new Vector2(start).add(se.nor().scl(norm));

    }


    /**
     * Renvoie les paramètres de la droites définit par l'origine et le vecteurDirecteur passé en argument.<br>
     * Le vecteur p qui est le retour de la fonction est tel que la droite : x*p.x + y*p.y + p.z = 0
     * @param origin
     * @param director
     * @return
     */
    public static Vector3 lineParameters(Vector2 origin, Vector2 director)
    {
        // Same form as calculateLineEquation, but built from a point and a direction: x*p.x +
        // y*p.y + p.z = 0, with the normal being the direction turned +90 degrees.
        Vector2 normal = new Vector2(-director.y, director.x);
        Vector3 params = new Vector3();
        params.x = normal.x;
        params.y = normal.y;
        params.z = (-normal.dot(origin));
        return params;
    }


    /**
     * Trouve le point d'intersection entre les deux droites passées en argument.
     * @param edge_1
     * @param edge_2
     * @return
     */
    public static Vector2 getIntersectionPoint(Edge edge_1, Edge edge_2)
    {
        // The edges are treated as infinite lines through getV0 along getDirector, so the point
        // returned can lie outside both edges; callers such as findMutuallyVisibleVertices check
        // containment themselves.
        Vector3 params_1 = lineParameters(edge_1.getV0(), edge_1.getDirector()),
                params_2 = lineParameters(edge_2.getV0(), edge_2.getDirector());

        // A holds the coefficient pairs of both lines and B their negated constants, so the point
        // is the solution of a*x + b*y = -c for the two lines; parallel lines have no single
        // solution.
        Matrix2 A = new Matrix2(new float[] { params_1.x, params_1.y, params_2.x, params_2.y });
        Vector2 B = new Vector2(- params_1.z, - params_2.z );

        return A.cpy().inv().mul(B);
    }



    public static Vector2 getIntersectionPoint(Vector3 lineParams1, Vector3 lineParams2)
    {
        // Same solve as the Edge overload, for lines already given as (a, b, c) with a*x + b*y + c
        // = 0.
        Matrix2 A = new Matrix2(new float[] { lineParams1.x, lineParams1.y, lineParams2.x, lineParams2.y });
        Vector2 B = new Vector2(- lineParams1.z, - lineParams2.z );

        return A.cpy().inv().mul(B);
    }



    /**
     * Renvoie le vecteur a qui effectue une rotaion (dans le sens trigonométrique) d'un angle α.
     * @param a
     * @param alpha
     * @return
     */
    public static Vector2 rotate(Vector2 a, float alpha)
    {
        // alpha is in radians here, since it goes straight to Math.cos and Math.sin, while the
        // other rotate overloads take degrees.
        Matrix2 rot = new Matrix2(new float[] {
                (float) Math.cos(alpha), (float) -Math.sin(alpha),
                (float) Math.sin(alpha), (float) Math.cos(alpha)
        });
        return rot.mul(a);
    }


    public static boolean lineSegmentContainspoint(Vector3 point, Vector3 start, Vector3 end, float precision)
    {
        // Uses the triangle inequality: |sp| + |ep| equals |se| only for points on the segment.
        // Start (0,0,0), end (2,0,0) and point (1, 0.1, 0) give a sum of about 2.00998, which
        // passes a 0.01 tolerance even though the point is 0.1 off the line.
        Vector3 sp = point.cpy().sub(start),
                ep = point.cpy().sub(end),
                se = end.cpy().sub(start);

        float sumOfDistance = sp.len() + ep.len();
        if (Math.abs(sumOfDistance - se.len()) < precision)
        {
            return true;
        }
        return false;
    }


    /**
     *
     * @param vertices
     * @return Le premier vecteur est le point minimum, le second le point maximum.
     */
    public static Vector3[] getBoundaries(Vector3... vertices)
    {
        // NaN marks bounds not yet set, so the first vertex initialises all six values. With no
        // vertices, both returned corners are all NaN.
        float minX = Float.NaN, minY = Float.NaN, maxX = Float.NaN, maxY = Float.NaN, minZ = Float.NaN, maxZ = Float.NaN;

        for (Vector3 vertex : vertices)
        {
            if (Float.isNaN(minX))
            {
                minX = vertex.x;
                minY = vertex.y;

                maxX = vertex.x;
                maxY = vertex.y;

                minZ = vertex.z;
                maxZ = vertex.z;
            }
            else
            {
                if (vertex.x < minX)
                    minX = vertex.x;
                if (vertex.x > maxX)
                    maxX = vertex.x;

                if (vertex.y < minY)
                    minY = vertex.y;
                if (vertex.y > maxY)
                    maxY = vertex.y;

                if (vertex.z < minZ)
                    minZ = vertex.z;
                if (vertex.z > maxZ)
                    maxZ = vertex.z;
            }
        }

        // Returns new vectors, so callers such as calculateCenter may change them in place without
        // touching the inputs.
        return new Vector3[]{
                new Vector3(minX, minY, minZ),
                new Vector3(maxX, maxY, maxZ)
        };
    }


    /**
     *
     * @param vertices
     * @return Le premier vecteur est le point minimum, le second le point maximum.
     */
    public static Vector3[] getBoundaries(List<Vector3> vertices)
    {
        return getBoundaries(vertices.toArray(new Vector3[0]));
    }



    /**
     *
     * @param vertices
     * @return Le premier vecteur est le point minimum, le second le point maximum.
     */
    public static Vector2[] getBoundariesPlane(Vector2... vertices)
    {
        // Arrays.asList wraps the array without copying; the list overload only reads it.
        return getBoundariesPlane(Arrays.asList(vertices));
    }



    /**
     *
     * @param vertices
     * @return Le premier vecteur est le point minimum, le second le point maximum.
     */
    public static Vector2[] getBoundariesPlane(List<Vector2> vertices)
    {
        // Same NaN-sentinel scan as the 3D version: the first vertex sets the bounds, and an empty
        // list yields NaN corners.
        float minX = Float.NaN, minY = Float.NaN, maxX = Float.NaN, maxY = Float.NaN;

        for (Vector2 vertex : vertices)
        {
            if (Float.isNaN(minX))
            {
                minX = vertex.x;
                minY = vertex.y;

                maxX = vertex.x;
                maxY = vertex.y;
            }
            else
            {
                if (vertex.x < minX)
                    minX = vertex.x;
                if (vertex.x > maxX)
                    maxX = vertex.x;

                if (vertex.y < minY)
                    minY = vertex.y;
                if (vertex.y > maxY)
                    maxY = vertex.y;
            }
        }

        return new Vector2[]{
                new Vector2(minX, minY),
                new Vector2(maxX, maxY)
        };
    }




    public static Vector3 calculateCenter(ArrayList<Vector3> vertices)
    {
        Vector3[] boundaries = getBoundaries(vertices);
        // The centre of the axis-aligned bounding box, not the average of the vertices. Points
        // (0,0,0), (1,0,0) and (4,2,0) give (2, 1, 0). add mutates boundaries[0], which
        // getBoundaries created fresh.
        return boundaries[0].add(boundaries[1]).scl(0.5f);
    }

    public static Vector4 calculateContainerBoxDimension(ArrayList<Vector3> vertices)
    {
        Vector3[] boundaries = getBoundaries(vertices);
        // Max minus min per axis gives the box size. The fourth component of the returned Vector4
        // is always 0.
        Vector3 diameter = boundaries[1].sub(boundaries[0]);

        float x = Math.abs(diameter.x), y = Math.abs(diameter.y), z = Math.abs(diameter.z);

        return new Vector4(x, y, z, 0f);
    }



    public static Vector2 screenToStageCoords(Stage stage, float screenX, float screenY)
    {
        // Only camera.zoom and the window size are read. The cast throws if the stage's camera is
        // not an OrthographicCamera.
        OrthographicCamera camera = (OrthographicCamera) stage.getCamera();

        //Offset créé par le zoom
        float originX = Gdx.graphics.getWidth() * (1f - 1f/camera.zoom) / 2f,
                originY = Gdx.graphics.getHeight() * (1f - 1f/camera.zoom) / 2f;

        // Screen y grows downward, so it is flipped against the window height before the zoom
        // offset is removed. With width 800 and zoom 2, originX is 200, so screenX 600 gives (600
        // - 200) * 2 = 800.
        float x = screenX - originX,
                y = (Gdx.graphics.getHeight() - screenY) - originY;

        x *= camera.zoom;
        y *= camera.zoom;

        // Rounding snaps the result to whole stage units.
        x = Math.round(x);
        y = Math.round(y);

        return new Vector2(x, y);
    }



    public static float distance(Vector2 point, Vector2 v0, Vector2 v1)
    {
        // Lifts the points to z = 0 so the 3D segment distance, with its 0.01 containment
        // tolerance, does the work.
        Vector3 point3 = new Vector3(point, 0),
                v30 = new Vector3(v0, 0),
                v31 = new Vector3(v1, 0);
        return MathUtilities.distance(point3, v30, v31);
    }


    /**
     * Calcul le point le plus proche du vecteur passé comme paramètre.
     * @param originPoint
     * @param pointsSet
     * @return
     */
    public static Vector2 closest(Vector2 originPoint, ArrayList<Vector2> pointsSet)
    {
        if (pointsSet != null && pointsSet.size() > 0)
        {
            // Starts from the first element and replaces only on a strictly smaller distance, so
            // among ties the earliest point wins. The element itself is returned, not a copy; a
            // null or empty set gives null.
            Vector2 nearestPoint = pointsSet.get(0);
            for (Vector2 measurePoint : pointsSet)
            {
                if (measurePoint.dst(originPoint) < nearestPoint.dst(originPoint))
                {
                    nearestPoint = measurePoint;
                }
            }
            return nearestPoint;
        }
        else return null;
    }


    public static float lineToPointDistance(float x,float y,float x1,float y1,float x2,float y2 ){

        // param is the position of the perpendicular foot along the segment, 0 at (x1, y1) and 1
        // at (x2, y2). Point (1,1) against segment (0,0)-(2,0) gives dot 2, len_sq 4 and param
        // 0.5, so the foot is (1, 0) and the distance 1.
        float A = x - x1;
        float B = y - y1;
        float C = x2 - x1;
        float D = y2 - y1;

        float dot = A * C + B * D;
        float len_sq = C * C + D * D;
        float param = -1;
        // A zero-length segment leaves param at -1, which selects (x1, y1) below, so the distance
        // to that single point is returned.
        if (len_sq != 0) //in case of 0 length line
            param = dot / len_sq;

        float xx, yy;

        // Clamping param to [0, 1] makes this the distance to the segment rather than to the
        // infinite line.
        if (param < 0) {
            xx = x1;
            yy = y1;
        }
        else if (param > 1) {
            xx = x2;
            yy = y2;
        }
        else {
            xx = x1 + param * C;
            yy = y1 + param * D;
        }

        float dx = x - xx;
        float dy = y - yy;

        return (float) Math.sqrt(dx * dx + dy * dy);
    }


    /**
     * True when the perpendicular foot falls between the endpoints, meaning the point lies in the
     * strip perpendicular to the segment, at any distance from it. A zero-length segment keeps
     * param at -1 and returns false.
     */
    public static boolean iscontains(float x,float y,float x1,float y1,float x2,float y2){

        float A = x - x1;
        float B = y - y1;
        float C = x2 - x1;
        float D = y2 - y1;

        float dot = A * C + B * D;
        float len_sq = C * C + D * D;
        float param = -1;
        if (len_sq != 0) //in case of 0 length line
            param = dot / len_sq;

        if(param>=0 && param<=1){
            return true;
        }
        else{
            return false;
        }

    }



    /**
     * Same clamped projection as lineToPointDistance, but returns the nearest point on the segment
     * instead of the distance.
     */
    public static Vector2 getclosestPoint(float x,float y,float x1,float y1,float x2,float y2){



        float A = x - x1;
        float B = y - y1;
        float C = x2 - x1;
        float D = y2 - y1;

        float dot = A * C + B * D;
        float len_sq = C * C + D * D;
        float param = -1;
        if (len_sq != 0) //in case of 0 length line
            param = dot / len_sq;

        float xx, yy;

        if (param < 0) {
            xx = x1;
            yy = y1;



        }
        else if (param > 1) {
            xx = x2;
            yy = y2;
        }
        else {
            xx = x1 + param * C;
            yy = y1 + param * D;
        }



        return new Vector2(xx,yy);
    }


    /**
     * Construction de la base tangente pour un triangle donné
     * @param v0
     * @param v1
     * @param v2
     * @return
     */
    public static Matrix4 calculateTBN(Vector3 v0, Vector3 v1, Vector3 v2)
    {
        // T is the unit edge v0 to v1 and N the unit normal of the triangle's plane. B is rebuilt
        // as N x T so the three vectors are orthonormal even when v2 - v0 is not perpendicular to
        // T.
        Vector3 T = v1.cpy().sub(v0).nor();
        Vector3 B = v2.cpy().sub(v0);
        Vector3 N = T.cpy().crs(B.cpy()).nor();
        B = N.cpy().crs(T);

        // The frame's position is zero, so the matrix carries orientation only.
        Matrix4 TBN = new Matrix4().set(T, B, N, new Vector3(0, 0, 0));

        return TBN;
    }



    public static Matrix4 calculateTBN(Vector3 v0, Vector3 v1, Vector3 v2, Vector3 origin)
    {
        // Unlike the three-argument version, B is normalised before the cross product, but it is
        // rebuilt as N x T either way. Collinear points give a zero N and a degenerate frame.
        Vector3 T = v1.cpy().sub(v0).nor();
        Vector3 B = v2.cpy().sub(v0).nor();
        Vector3 N = T.cpy().crs(B).nor();
        B = N.cpy().crs(T);
        return constructTransformMatrix(T, B, N, origin);
    }

    public static Matrix4 constructTransformMatrix(Vector3 T, Vector3 B, Vector3 N, Vector3 origin)
    {
        // libGDX's Matrix4 reads the array column by column, so T, B and N become the local x, y
        // and z axes and origin the translation: this maps tangent-space points into world space.
        float[] value = new float[]{
                T.x, T.y, T.z, 0,
                B.x, B.y, B.z, 0,
                N.x, N.y, N.z, 0,
                origin.x, origin.y, origin.z, 1
        };

        // The inverse maps world points into the local frame instead. With T, B, N along the world
        // axes and origin (5, 0, 0), world (5, 0, 0) becomes (0, 0, 0).
        Matrix4 TBN = new Matrix4(value).inv();

        return TBN;
    }



    /**
     * Calcul la surface à l'extérieur de la région définit par vertices.
     * @param vertices
     * @param thickness
     * @return
     */
    public static ArrayList<Vector2> calculateSurfaceContour(ArrayList<Vector2> vertices, boolean closed, float thickness)
    {
        ArrayList<Vector2> normals = new ArrayList<Vector2>();

        for (Vector2 vertex : vertices)
        {
            // indexOf relies on Vector2.equals, so a repeated coordinate always resolves to its
            // first occurrence and that occurrence's neighbours.
            int i = vertices.indexOf(vertex);

            Vector2 nextVertex;
            Vector2 previousVertex;

            if (closed)
            {
                // For a closed contour the neighbours wrap around: the first vertex's previous
                // neighbour is the last vertex, and the last vertex's next neighbour is the first.
                int next = (i + 1) % vertices.size(),
                        previous = i - 1;
                if (previous < 0)
                    previous += vertices.size();

                nextVertex = vertices.get(next).cpy();
                previousVertex = vertices.get(previous).cpy();
            }
            else
            {
                // At the open ends the missing neighbour is the vertex itself, so its direction
                // below becomes the zero vector.
                nextVertex = vertex.cpy();
                previousVertex = vertex.cpy();

                int next = i + 1;
                if (next < vertices.size())
                {
                    nextVertex = vertices.get(next).cpy();
                }

                int previous = i - 1;
                if (previous >= 0)
                {
                    previousVertex = vertices.get(previous).cpy();
                }
            }

            // After this, both hold unit directions from the vertex toward its neighbours.
            nextVertex.sub(vertex).nor();
            previousVertex.sub(vertex).nor();

            // A zero direction at an open end gives 0/0, so the angle is NaN and thickness is used
            // unscaled.
            float angle = MathUtilities.calculateUnsignedAngle(nextVertex, previousVertex);
            // Half the turn angle. Dividing thickness by its cosine keeps both adjacent edges
            // offset by exactly thickness: a right-angle corner gives PI/4 and scale
            // thickness*sqrt(2), and a straight run gives 0 and scale thickness.
            angle = (float) ((Math.toRadians(180) - angle) / 2.);
            float scale = thickness;

            if (!Float.isNaN(angle))
                scale /= (float)Math.cos(angle);

            // Offsets along the perpendicular to the chord between the two neighbour directions.
            // At an open end one direction is zero, so this is just the single adjacent edge
            // turned 90 degrees.
            Vector2 normal = nextVertex.cpy().sub(previousVertex).rotate(90).nor().scl(scale).add(vertex);
            normals.add(normal);
        }

        return normals;
    }



    public static ArrayList<Vector2> calculateSurfaceContour(ArrayList<Vector2> vertices, ArrayList<Edge> edges, float[] thickness)
    {
        ArrayList<Vector2> normals = new ArrayList<Vector2>();
        int size = vertices.size();

        ArrayList<Edge> vertexEdges = new ArrayList<Edge>();

        Vector2 vertex;

        for (int i = 0; i < size; i++)
        {
            vertex = vertices.get(i);
            vertexEdges.clear();
            // Finds the edges that contain this vertex using Edge.contains with tolerance 10;
            // thickness is indexed by each edge's position in edges, so the two lists must line
            // up.
            for (int j = 0; j < edges.size(); j++) if (edges.get(j).contains(vertex, 10))
            {
                vertexEdges.add(edges.get(j));
            }


            // A vertex on no edge makes get(0) throw. With more than two edges, only the first is
            // used, through the else branch.
            int index1 = edges.indexOf(vertexEdges.get(0));

            // At a joint each edge is shifted along its negated normal by its own thickness, and
            // the two shifted lines are intersected to give the offset corner, so edges of
            // different thickness still meet cleanly.
            if (vertexEdges.size() == 2)
            {
                Vector2 origin = vertexEdges.get(0).getMiddle().cpy().add(vertexEdges.get(0).getNormal().scl(-thickness[index1]));
                Vector3 line1 = MathUtilities.lineParameters(origin, vertexEdges.get(0).getDirector());


                int index2 = edges.indexOf(vertexEdges.get(1));

                Vector2 origin2 = vertexEdges.get(1).getMiddle().cpy().add(vertexEdges.get(1).getNormal().scl(-thickness[index2]));
                Vector3 line2 = MathUtilities.lineParameters(origin2, vertexEdges.get(1).getDirector());

                Vector2 intersection = MathUtilities.getIntersectionPoint(line1, line2);
                normals.add(intersection);

            }
            else normals.add(vertex.cpy().add(vertexEdges.get(0).getNormal().scl(-thickness[index1])));



        }

        return normals;
    }


    /**
     * Extend or retract the set of vertices rotated to the left adding to each vertex its normal direction scaled by an arbitrary thickness
     * @param vertices
     * @param thickness
     * @param outside
     * @return
     */
    public static ArrayList<Vector2> calculateSurfaceContour(List<Vector2> vertices, float thickness, boolean outside, boolean closed)
    {
        ArrayList<Vector2> normals = new ArrayList<>();

        for (Vector2 vertex : vertices)
        {
            Vector2 nextVertex = null, previousVertex = null;

            // indexOf finds the first equal vector, so duplicate coordinates share one set of
            // neighbours.
            int currentIndex = vertices.indexOf(vertex);

            int nextIndex = currentIndex + 1,
                    previousIndex = currentIndex - 1;

            if (closed)
            {
                // Java's % keeps the sign of the dividend, so -1 % size is -1; the correction
                // below turns it into size - 1.
                nextIndex = nextIndex%vertices.size();
                previousIndex = previousIndex%vertices.size();
                if (previousIndex < 0)
                    previousIndex += vertices.size();
            }

            if (nextIndex < vertices.size())
                nextVertex = vertices.get(nextIndex);
            if (previousIndex >= 0)
                previousVertex = vertices.get(previousIndex);

            if (nextVertex != null && previousVertex != null)
            {
                Vector2 cn = nextVertex.cpy().sub(vertex).nor();
                Vector2 cp = previousVertex.cpy().sub(vertex).nor();

                // The dot product of the unit directions is clamped before acos, because rounding
                // can push it past [-1, 1] and produce NaN.
                float angle = (float) Math.acos(Math.max(-1f, Math.min(1f, cn.dot(cp))));

                // The sum of the two unit directions bisects the corner and points into the angle
                // between the edges; negating it for outside moves the offset to the other side.
                Vector2 dir = cp.cpy().add(cn);
                // On a straight run the directions cancel; the perpendicular of the outgoing edge
                // is used instead.
                if (dir.isZero(1e-6f))
                    dir.set(cn).rotate(90);
                if (outside)
                    dir.scl(-1);

                // Dividing by sin(angle/2) keeps both edges at distance thickness: a right angle
                // gives thickness*sqrt(2), and a straight run (180 degrees) gives thickness.
                // Neighbours in the same direction give angle 0 and an infinite offset.
                float scale = (float) (thickness / Math.sin(angle/2f));
                dir.nor().scl(scale);
                normals.add(vertex.cpy().add(dir));
            }
            else
            {
                //Recuperer la direction de la corde
                if (previousVertex == null)
                {
                    // First vertex of an open contour: offset perpendicular to the outgoing edge,
                    // turned +90 degrees, or -90 degrees for outside.
                    Vector2 cn = nextVertex.cpy().sub(vertex).nor();
                    float angle = outside ? -90 : 90;
                    cn.rotate(angle).scl(thickness);
                    normals.add(vertex.cpy().add(cn));
                }
                else
                {
                    // Last vertex: the same perpendicular offset, taken from the incoming edge.
                    Vector2 pc = vertex.cpy().sub(previousVertex).nor();
                    float angle = outside ? -90 : 90;
                    pc.rotate(angle).scl(thickness);
                    normals.add(vertex.cpy().add(pc));
                }
            }
        }

        return normals;
    }

    /**
     * Renvoie une ligne externe au champs de contour
     * @param line
     * @param depth
     */
    public static void calculateRecline(ArrayList<Vector2> line, float depth)
    {
        // Builds a closed band: offset points on the right of the travel direction (rotate -90) at
        // distance depth, then the original points in reverse. The line (0,0), (1,0) with depth 1
        // becomes (0,-1), (1,-1), (1,0), (0,0).
        ArrayList<Vector2> outerLine = new ArrayList<Vector2>();
        int pointsCount = line.size();
        for (int i = 0; i < pointsCount; i++) {
            int previous = i - 1,
                    next = i + 1;

            Vector2 current = line.get(i);
            // Each inner point gives two offset points, one per adjacent segment, with the
            // incoming segment's first, so corners are squared off rather than mitred.
            Vector2 vn = next < pointsCount ? line.get(next).cpy().sub(current).rotate(-90).nor().scl(depth).add(current) : null,
                    vp = previous >= 0      ? current.cpy().sub(line.get(previous)).rotate(-90).nor().scl(depth).add(current) : null;

            if (vp != null)
                outerLine.add(vp);
            if (vn != null)
                outerLine.add(vn);
        }
        for (int i = line.size() - 1; i > -1; i--)
        {
            outerLine.add(line.get(i));
        }
        // The caller's list is replaced in place by the band.
        line.clear();
        line.addAll(outerLine);
    }

    /**
     * Renvoie une ligne externe au champs de contour si halfThickness est positif, et une ligne intérieure si il est negatif.
     * @param vertices
     * @param halfThickness
     */
    public static ArrayList<Vector2> calculateRectangulairLine(List<Vector2> vertices, float halfThickness)
    {
        ArrayList<Vector2> rectangulairLine = new ArrayList<Vector2>();

        // A single segment gives a rectangle: (0,0)-(2,0) with halfThickness 1 gives (0,1), (2,1),
        // (2,-1), (0,-1), with the left side first and the right side back. Fewer than two
        // vertices make the get(1) below throw.
        if (vertices.size() == 2)
        {
            Vector2 normal = vertices.get(1).cpy().sub(vertices.get(0)).rotate(90).nor().scl(halfThickness);
            rectangulairLine.add(new Vector2().set(vertices.get(0)).add(normal));
            rectangulairLine.add(new Vector2().set(vertices.get(1)).add(normal));

            rectangulairLine.add(new Vector2().set(vertices.get(1)).add(normal.cpy().scl(-1)));
            rectangulairLine.add(new Vector2().set(vertices.get(0)).add(normal.cpy().scl(-1)));

            return rectangulairLine;
        }




        ArrayList<Vector2> interiorPoints = new ArrayList<Vector2>();

        //Premier sommet
        Vector2 n0 = vertices.get(1).cpy().sub(vertices.get(0)).nor().rotate(90).scl(halfThickness);
        // The end vertices are offset perpendicular to their only segment. scl(-1) reverses n0 in
        // place, but only after the outer point has used it.
        rectangulairLine.add(new Vector2().set(vertices.get(0)).add(n0));
        interiorPoints.add(new Vector2().set(vertices.get(0)).add(n0.scl(-1)));

        Vector2 n, p, b;
        for (int i = 1; i < vertices.size()-1 ;i++)
        {
            int nextIndex = (i + 1) % vertices.size(),
                    previousIndex = (i - 1) % vertices.size();
            if (previousIndex < 0) previousIndex += vertices.size();

            // n and p are unit directions from the corner to the next and previous vertices, and b
            // bisects them.
            n = vertices.get(nextIndex).cpy().sub(vertices.get(i)).nor();
            p = vertices.get(previousIndex).cpy().sub(vertices.get(i)).nor();
            b = n.cpy().add(p).nor();

            // Vector2.angle() gives polar angles in degrees, so this is plus or minus half the
            // interior angle. Its sine has the right magnitude, but its sign depends on which
            // direction has the larger polar angle.
            float angle = (p.angle() - n.angle()) * 0.5f;
            float scale = (float) (halfThickness/Math.sin(Math.toRadians(angle)));
            b.scl(scale);
            // The dot product with n turned 90 degrees flips b back to the left of the outgoing
            // edge, fixing the sign. Corner (1,0) in (0,0), (1,0), (1,1) gives b = (-h, h) and the
            // point (1-h, h).
            float sign = b.dot(n.cpy().rotate(90));
            if (sign < 0)
            {
                b.scl(-1);
            }
            rectangulairLine.add(new Vector2().set(vertices.get(i)).add(b));
            interiorPoints.add(new Vector2().set(vertices.get(i)).add(b.scl(-1)));
        }

        //Dernier sommet
        Vector2 nl = vertices.get(vertices.size() - 1).cpy().sub(vertices.get(vertices.size() - 2)).nor().rotate(90).scl(halfThickness);
        // The last vertex uses its incoming segment turned 90 degrees, matching the first vertex.
        rectangulairLine.add(new Vector2().set(vertices.get(vertices.size() - 1)).add(nl));
        interiorPoints.add(new Vector2().set(vertices.get(vertices.size() - 1)).add(nl.scl(-1)));

        // The inner points are added in reverse so the result walks out along one side and back
        // along the other, forming one closed polygon.
        for (int j = interiorPoints.size() - 1; j > -1; j--) {
            rectangulairLine.add(interiorPoints.get(j));
        }

        return rectangulairLine;
    }



    /**
     * Construit un tableau 1D décrivant la géométrie à partir du set de triangles passé en paramètre.<br>
     * Les indices correspondent aux index des vertices renseignées dans le FloatArray de retour.
     * L'uvRange spécifie la plage de texture que couvre la géométrie.
     * @param triangles
     * @param indices
     * @param uvRange
     * @return
     */
    public static float[] indexMesh(ArrayList<Triangle> triangles, short[] indices, float[] uvRange, float color)
    {
        // Vertices are merged with epsilonEquals at its default tolerance. The search is linear,
        // so merging costs O(n^2) in the number of triangle corners.
        ArrayList<Vector2> uniqueVertices = new ArrayList<Vector2>();

        //Gather all the unique vertices from the triangles
        for (Triangle triangle : triangles)
        {
            for (Vector2 vertex : new Vector2[]{triangle.getV0(), triangle.getV1(), triangle.getV2()})
            {
                boolean exist = false;
                for (Vector2 vertexX : uniqueVertices)
                {
                    if (vertexX.epsilonEquals(vertex))
                    {
                        exist = true;
                        break;
                    }
                }
                if (!exist)
                    uniqueVertices.add(vertex);
            }
        }

        // uvRange is read as [uMin, uMax, vMin, vMax].
        float uRange = (uvRange[1] - uvRange[0]);
        float vRange = (uvRange[3] - uvRange[2]);


        //Récuperer la boîte englobante
        Vector2 minBoundary = MathUtilities.getBoundariesPlane(uniqueVertices)[0];
        Vector2 maxBoundary = MathUtilities.getBoundariesPlane(uniqueVertices)[1];

        //Recuperer l'échelle pour l'uv space
        float uScale = uRange/(maxBoundary.x - minBoundary.x);
        // Planar mapping: the bounding box is stretched over the UV range. A box of zero width or
        // height divides by zero here. Bounds (0,0)-(2,4) with range [0,1,0,0.5] give uScale 0.5
        // and vScale 0.125, so (2,4) maps to (1, 0.5).
        float vScale = vRange/(maxBoundary.y - minBoundary.y);

        //Parcourir les uniques points et formater comme le réclame les attributs des vertices de la géométrie
        float[] vertices = new float[uniqueVertices.size() * 5];

        // Each vertex takes five floats: x, y, the shared color value, u, v.
        int index = 0, c = 0;
        Vector2 uv = new Vector2();
        for (int i = 0; i < uniqueVertices.size();i++)
        {
            //Calculer l'uv point
            uv.set(uniqueVertices.get(i).x, uniqueVertices.get(i).y);//Copier la valeur d'origine
            uv.sub(minBoundary);//Recadrer dans une boundary local 0 = minBoundary = (0, 0)
            uv.scl(uScale, vScale);//Appliquer l'agrandissement
            uv.add(uvRange[0], uvRange[2]);//Déplacer dans l'uv range


            index = 5 * i;
            c = 0;
            vertices[index + c] = uniqueVertices.get(i).x;
            c++;
            vertices[index + c] = uniqueVertices.get(i).y;
            c++;
            vertices[index + c] = color;
            c++;
            vertices[index + c] = uv.x;
            c++;
            vertices[index + c] = uv.y;
        }

        //Créer l'index pour être à l'aise lors de la création des triangles
        index = 0;
        // indices must hold at least 3 * triangles.size() entries; it is filled in place, three
        // per triangle, using the same tolerance lookup as the merge above.
        for (int i = 0; i < triangles.size(); i++)
        {
            c = 0;
            index = i * 3;
            indices[index + c] = getIndexOf(triangles.get(i).getV0(), uniqueVertices);
            c++;
            indices[index + c] = getIndexOf(triangles.get(i).getV1(), uniqueVertices);
            c++;
            indices[index + c] = getIndexOf(triangles.get(i).getV2(), uniqueVertices);
        }

        return vertices;
    }

    private static short getIndexOf(Vector2 vertex, ArrayList<Vector2> verticesSet)
    {
        // Linear scan; returns -1 if no vector matches within epsilonEquals' default tolerance.
        short index = -1;
        for (short i = 0; i < verticesSet.size(); i++)
        {
            if (verticesSet.get(i).epsilonEquals(vertex))
            {
                index = i;
                break;
            }
        }
        return index;
    }



    public static float floorMod(float x, float y)
    {
        // The result takes the sign of y, unlike Java's %: floorMod(-1, 3) uses floor(-1/3) = -1,
        // giving -1 + 3 = 2 where -1 % 3 would be -1.
        int q = (int)Math.floor(x/y);
        return x - q*y;
    }




    /**
     * <b>WARNING: Does not work for concave polygons</b><br>
     * Returns true if the point is inside.
     * @param point
     * @param polygonVertices
     * @return
     */
    public static boolean isPointInsideConvexPolygon(Vector2 point, List<Vector2> polygonVertices)
    {
        // Vectors from the point to each vertex; their consecutive angles add up to 2*PI only when
        // the point is enclosed.
        ArrayList<Vector2> vectors = new ArrayList<Vector2>();
        for (Vector2 vertex : polygonVertices)
        {
            vectors.add(new Vector2(vertex.cpy().sub(point)));
        }
        float anglesSum = 0;
        for (int i = 0; i < vectors.size(); i++)
        {
            // Unsigned angles only, so for an outside point the sum stays below 2*PI instead of
            // cancelling. A point on a vertex gives a zero vector and NaN, which fails the check
            // below and so reports true.
            anglesSum += calculateUnsignedAngle(vectors.get(i), vectors.get((i + 1) % vectors.size()));
        }
        // Tolerance of 0.001 radians on the full-turn sum.
        if (Math.abs((double) anglesSum - Math.toRadians(360)) > 0.001) return false;
        return true;
    }




    public static int gcd(int...numbers)
    {
        // Greatest common divisor of the last two numbers by trial division up to the smaller one.
        // lastGCD starts at 1, so zero or negative inputs give 1. At least two numbers are
        // required.
        int size = numbers.length, lastGCD = 1;
        for (int i = 2; i <= Math.min(numbers[size - 1], numbers[size - 2]); i++) if (numbers[size - 1] % i == 0 && numbers[size - 2] % i == 0) lastGCD = i;

        if (size > 2)
        {
            // The last two entries are replaced by their divisor and the shorter array is reduced
            // again: gcd(12, 18, 8) becomes gcd(12, 2), which is 2.
            int[] nums = new int[size - 1];
            for (int i = 0; i < nums.length - 1; i++) nums[i] = numbers[i];
            nums[size - 2] = lastGCD;
            return gcd(nums);
        }
        else return lastGCD;
    }


    public static boolean isBoxContainsPoint(Vector2 point, Vector2 v0, Vector2 v1, Vector2 v2, Vector2 v3)
    {
        // v0 to v3 must go around the box in order. For a rectangle, a point whose projection
        // falls within every side's span is inside; boundary points count as inside. A null point
        // returns false.
        if (point != null)
        {
            if(!iscontains(point.x, point.y, v0.x, v0.y, v1.x, v1.y)) return false;
            if(!iscontains(point.x, point.y, v1.x, v1.y, v2.x, v2.y)) return false;
            if(!iscontains(point.x, point.y, v2.x, v2.y, v3.x, v3.y)) return false;
            if(!iscontains(point.x, point.y, v3.x, v3.y, v0.x, v0.y)) return false;
            return true;
        }
        else return false;
    }


    public static boolean isBoxContainsBox(Vector2 v00, Vector2 v01, Vector2 v02, Vector2 v03, Vector2 v10, Vector2 v11, Vector2 v12, Vector2 v13)
    {
        // Tests whether the box v00..v03 lies inside v10..v13 by checking its four corners.
        if(!isBoxContainsPoint(v00, v10, v11, v12, v13)) return false;
        if(!isBoxContainsPoint(v01, v10, v11, v12, v13)) return false;
        if(!isBoxContainsPoint(v02, v10, v11, v12, v13)) return false;
        if(!isBoxContainsPoint(v03, v10, v11, v12, v13)) return false;
        return true;
    }




    public static void recursiveExtrusion(Box box, ArrayList<Box> boxes, int max)
    {
        // The cube edge is the smallest box dimension, capped at 0.1: dimensions (1, 0.5, 0.05)
        // give 0.05.
        Vector3 dims = box.getDimensions();
        float size = Math.min(Math.min(dims.x, dims.y), dims.z);
        size =  Math.min(0.1f, size);
        float range = Math.max(dims.x/2f, Math.max(dims.y/2f, dims.z/2f));
        // Recursion stops when the cube edge is 0.02 or less or the depth budget max reaches 0, so
        // the depth is bounded by max.
        if (size > 0.02f && max > 0)
        {
            // A cube centred on the box; boxes gets a separate copy of it.
            Box extrusion = new Box(box.getCenter(), new Vector3(size, size, size));

            boxes.add(new Box(extrusion.getCenter(), extrusion.getDimensions()));

            // Splits the rest of the box around the cube, as done by Box.extract, and repeats the
            // process on each piece with one less level.
            ArrayList<Box> children = box.extract(extrusion);
            int d = max - 1;
            for (Box child : children)
            {
                recursiveExtrusion(child, boxes, d);
            }
        }
    }



    public static boolean boxIsValid(Box box)
    {
        // A box is rejected if any dimension is smaller in magnitude than 0.0001, so negative
        // dimensions pass if they are large enough.
        Vector3 dims = box.getDimensions();

        if (Math.abs(dims.x) < 0.0001f) return false;
        if (Math.abs(dims.y) < 0.0001f) return false;
        if (Math.abs(dims.z) < 0.0001f) return false;

        return true;
    }


    public int getWinding(Vector3... points)
    {
        Vector3[] bounds = MathUtilities.getBoundaries(points);
        Vector3 center = bounds[0].cpy().add(bounds[1]).scl(0.5f);

        Vector3 u = points[0].cpy().sub(center);
        Vector3 v = points[1].cpy().sub(center);

        Vector3 n = u.cpy().crs(v);

        return 0;
    }


    /**
     * Trouve parmis les points de outerPoly et innerPoly, une paire de point mutuellement visibles
     * @param outerPoly
     * @param innerPoly
     * @return
     */
    public static Vector2[] findMutuallyVisibleVertices(ArrayList<Vector2> outerPoly, ArrayList<Vector2> innerPoly)
    {
        Vector2[] mutuallyVisibleVertices = null;

        ArrayList<Edge> edges = new ArrayList<Edge>();

        // Both outlines are closed loops, so each list's last vertex connects back to its first.
        for (int i = 0; i < outerPoly.size(); i++)
        {
            int nextIndex = (i + 1) % outerPoly.size();
            edges.add(new Edge(outerPoly.get(i), outerPoly.get(nextIndex)));
        }
        for (int i = 0; i < innerPoly.size(); i++)
        {
            int nextIndex = (i + 1) % innerPoly.size();
            edges.add(new Edge(innerPoly.get(i), innerPoly.get(nextIndex)));
        }
        Edge edge;
        Vector2 intersectionpoint;
        boolean terminate, mutuallyVisible;
        for (Vector2 innerVertex : innerPoly)
        {
            terminate = false;
            for (Vector2 outerVertex : outerPoly)
            {
                // Candidate bridge from an inner vertex to an outer one. The first pair that
                // crosses no edge wins, trying inner vertices in list order and outer vertices in
                // list order within each; null means no pair was found.
                edge = new Edge(innerVertex, outerVertex);
                mutuallyVisible = true;
                for (Edge edgeX : edges)
                {
                    intersectionpoint = MathUtilities.getIntersectionPoint(edge, edgeX);
                    // The intersection is with the infinite lines, so it blocks the bridge only if
                    // it also lies on both segments within 0.01.
                    if (!edgeX.getV0().epsilonEquals(intersectionpoint, 0.01f) && !edgeX.getV1().epsilonEquals(intersectionpoint, 0.01f)) //Vérifier que le point d'intersection n'est pas l'un des points de l'arête
                    {
                        if (edgeX.contains(intersectionpoint, 0.01f) && edge.contains(intersectionpoint, 0.01f))
                        {
                            mutuallyVisible = false;
                            break;//Arrêter la recherche car un croisement a ici eu lieu
                        }
                    }
                }
                if (mutuallyVisible)
                {
                    mutuallyVisibleVertices = new Vector2[]{innerVertex, outerVertex};
                    terminate = true;
                    break;
                }
            }
            if (terminate)
                break;
        }
        return mutuallyVisibleVertices;
    }


    public static int getWinding(Vector2... points)
    {
        // Fewer than three points enclose no area and count as winding 0.
        if (points.length < 3)
            return 0;

        float signedArea = signedArea(points);
        // +1 for counterclockwise order (positive shoelace area in a y-up frame), -1 for
        // clockwise, and 0 for degenerate polygons.
        return Math.round(Math.signum(signedArea));
    }


    /**
     * Inverse la winding si nécessaire afin que l'ordre soit celui spécifié
     * @param vertices
     * @param winding
     */
    public static void setWinding(List<Vector2> vertices, int winding)
    {
        // The array is sized exactly, so toArray fills it and it keeps the original order for the
        // reversal below.
        Vector2[] array = new Vector2[vertices.size()];
        int currentWinding = getWinding(vertices.toArray(array));

        if (currentWinding == winding)
            return;

        // The list is reversed in place. A degenerate polygon has winding 0 and is reversed
        // whenever a nonzero winding is requested, but stays 0.
        vertices.clear();

        for (int i = array.length - 1; i > -1; i--)
            vertices.add(array[i]);
    }


    public static void main(String[] args) {

        Vector2 a = new Vector2(0,100);
        Vector2 b = new Vector2(0,0);
        Vector2 c = new Vector2(100,0);

        // Circumcenter of a right triangle with legs of 100; the expected output is (50, 50), the
        // midpoint of the hypotenuse.
        Vector2 point = MathUtilities.calculeCentreCercle(a, b, c);


        System.out.println(point);

    }


    /**
     * Return the closest power of two of the number passed in argument.
     */
    public static int closestPowerOfTwo(int n)
    {
        // Non-positive n returns 1.
        if (n <= 0)
            return 1;

        int lowerPower = 1, upperPower = 1;

        // Doubles until upperPower reaches n, leaving the powers just below and at or above n.
        while (upperPower < n)
        {
            lowerPower = upperPower;
            upperPower *= 2;
        }

        // Ties go to the upper power: n = 3 lies between 2 and 4, both 1 away, so 4 is returned; n
        // = 5 returns 4.
        if (Math.abs(lowerPower - n) < Math.abs(upperPower - n))
            return lowerPower;
        else return upperPower;
    }




    // An edge shared by more than one triangle is internal; the remaining edges form the outer boundary
    public static List<Edge> findExternalEdges(ArrayList<Triangle> triangles)
    {
        ArrayList<Edge> edges = new ArrayList<Edge>();

        for (Triangle triangle : triangles)
        {
            edges.addAll(Arrays.asList(triangle.getEdges()));
        }

        ArrayList<Edge> internalEdges = new ArrayList<Edge>();
        // Each occurrence in edges is counted on its own, so an edge listed once per triangle that
        // shares it is queued for removal once per listing.
        for (Edge edgeX : edges)
        {
            int shared = 0;
            for (Triangle tr : triangles)
            {
                if (tr.contains(edgeX))
                    if (++shared > 1)
                    {
                        internalEdges.add(edgeX);
                        break;
                    }
            }
        }

        // remove(Object) deletes the first element equal under Edge.equals, once per queued entry.
        for (Edge edgeToRemove : internalEdges)
        {
            edges.remove(edgeToRemove);
        }

        return edges;
    }



    public static float[][] transpose(float[][] A) {
        // Expects a non-empty rectangular array; the size of row 0 is taken as the width of every
        // row.
        int m = A.length;
        int n = A[0].length;
        float[][] transpose = new float[n][m];
        for(int x = 0; x < n; x++) {
            for(int y = 0; y < m; y++) {
                transpose[x][y] = A[y][x];
            }
        }

        return transpose;
    }


    public static float[][] mul(float[][] A, float[][] B) {
        int am = A.length;
        int an = A[0].length;
        int bm = B.length;
        int bn = B[0].length;

        // The inner dimensions must agree; for example, 3 x n times n x 3 gives 3 x 3.
        if (an != bm) {
            throw new IllegalArgumentException("Matrix dimensions mismatch: " + an + " != " + bm);
        }

        float[][] product = new float[am][bn];
        float Mij;


        for(int i = 0; i < am; i++) {
            for(int j = 0; j < bn; j++) {
                Mij = 0f;
                for(int k = 0; k < an; k++) {
                    Mij += A[i][k]*B[k][j];
                }
                product[i][j] = Mij;
            }
        }

        return product;
    }



    public static Matrix3 computeCovarianceMatrix(List<Vector3> points)
    {
        // The cloud's mean, accumulated in place and then divided by n; an empty list divides by
        // zero.
        Vector3 center = new Vector3();
        float scale = 1f/points.size();
        points.forEach(p -> center.add(p));
        center.scl(scale);

        int n = points.size();
        // Copies are centred, so the caller's points are left untouched.
        List<Vector3> centeredCloud = points.stream().map(v -> v.cpy().sub(center)).toList();

        // One point per column, so A times A transposed sums the outer products of the centred
        // points.
        float[][] A = new float[3][n];

        for (int c = 0; c < n; c++)
        {
            A[0][c] = centeredCloud.get(c).x;
            A[1][c] = centeredCloud.get(c).y;
            A[2][c] = centeredCloud.get(c).z;
        }

        float[][] At = transpose(A);
        // Multiplied by 1/n below, this is the population covariance, divided by n rather than n -
        // 1.
        float[][] matrixValues = mul(A, At);


        // The array is flattened row by row, but Matrix3 reads column by column, so the transpose
        // restores the layout; both agree here because covariance is symmetric.
        float[] flattened = new float[9];
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 3; j++)
            {
                int index = 3 * i + j;
                flattened[index] = matrixValues[i][j] * scale;
            }
        }

        Matrix3 covarianceTransform = new Matrix3(flattened)
                .transpose();

        return covarianceTransform;
    }


    public static Vector2f[] getPlaneBoundaries(Vector2f... points)
    {
        // The same NaN-sentinel min/max scan as getBoundariesPlane, for JOML vectors; no points
        // give NaN corners.
        float minX = Float.NaN, minY = Float.NaN, maxX = Float.NaN, maxY = Float.NaN;

        for (Vector2f vertex : points)
        {
            if (Float.isNaN(minX))
            {
                minX = vertex.x;
                minY = vertex.y;

                maxX = vertex.x;
                maxY = vertex.y;
            }
            else
            {
                if (vertex.x < minX)
                    minX = vertex.x;
                if (vertex.x > maxX)
                    maxX = vertex.x;

                if (vertex.y < minY)
                    minY = vertex.y;
                if (vertex.y > maxY)
                    maxY = vertex.y;
            }
        }

        return new Vector2f[]{
                new Vector2f(minX, minY),
                new Vector2f(maxX, maxY)
        };
    }


}
