/*
 * Ranks and merges Face detections by score. selectTop keeps the highest-scoring entries.
 * suppressWeighted repeatedly takes the best remaining face, gathers every face whose intersection
 * over union with it exceeds 0.3, and replaces that group with one score-weighted average. Both
 * sort the caller's list in place, and suppressWeighted also empties and refills it as it works.
 */
package com.norrevia;

import android.graphics.PointF;
import android.graphics.RectF;

import com.ixnolin.mediapipe.detection.models.Face;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NonMaxSuppression {

    public static List selectTop(List scoredBoundingBoxes, int topK) {
        if (scoredBoundingBoxes.size() == 0) {
            return scoredBoundingBoxes;
        } else {
            Collections.sort(
                    (List<Face>) scoredBoundingBoxes,
                    (r1, r2) -> Float.compare(r2.getScore(), r1.getScore())
            );
            // The result is a view over the sorted list, and a topK above the size is clamped, so
            // asking for 10 of 3 faces returns all 3.
            return scoredBoundingBoxes.subList(0, Math.min(topK, scoredBoundingBoxes.size()));
        }
    }

    public static List suppressWeighted(ArrayList scoredBoundingBoxes) {
        if (scoredBoundingBoxes.size() == 0) {
            return scoredBoundingBoxes;
        }

        ArrayList outputBoundingBoxes = new ArrayList();
        ArrayList remainingBoundingBoxes = new ArrayList();
        ArrayList overlap = new ArrayList();
        Collections.sort(
                (List<Face>) scoredBoundingBoxes,
                (r1, r2) -> Float.compare(r2.getScore(), r1.getScore())
        );

        // Each round starts from a list still sorted by descending score, because survivors are
        // copied back in their original order, so index 0 is the strongest remaining face.
        while (!scoredBoundingBoxes.isEmpty()) {
            int countBefore = scoredBoundingBoxes.size();
            overlap.clear();
            remainingBoundingBoxes.clear();

            Face primary = (Face) scoredBoundingBoxes.get(0);

            // The primary is compared with itself too, and its IoU of 1 puts it in its own group,
            // unless it has zero area, where 0/0 gives NaN and it stays in the remaining list.
            for (Object objScoredBoundingBox : scoredBoundingBoxes) {
                Face candidate = (Face) objScoredBoundingBox;

                RectF boxCandidate = candidate.getRelativeCoordinate();
                RectF boxPrimary = primary.getRelativeCoordinate();

                float left = Math.max(boxCandidate.left, boxPrimary.left);
                float top = Math.max(boxCandidate.top, boxPrimary.top);
                float right = Math.min(boxCandidate.right, boxPrimary.right);
                float bottom = Math.min(boxCandidate.bottom, boxPrimary.bottom);

                float intersection = Math.max(0, right - left) * Math.max(0, bottom - top);
                float union = (boxCandidate.right - boxCandidate.left) * (boxCandidate.bottom - boxCandidate.top)
                        + (boxPrimary.right - boxPrimary.left) * (boxPrimary.bottom - boxPrimary.top)
                        - intersection;

                if (intersection / union > 0.3f) {
                    overlap.add(candidate);
                } else {
                    remainingBoundingBoxes.add(candidate);
                }
            }

            if (!overlap.isEmpty()) {
                RectF newBox = new RectF();
                // The keypoint count comes from the primary, so every face in the group must have
                // at least that many keypoints.
                ArrayList<PointF> keyPoints = new ArrayList<>(primary.getRelativeKeyPoints().size());
                for (int i = 0; i < primary.getRelativeKeyPoints().size(); i++) {
                    keyPoints.add(new PointF());
                }
                float totalScore = 0f;

                for (Object objIou : overlap) {
                    Face it = (Face) objIou;
                    totalScore += it.getScore();
                    newBox.top += it.getRelativeCoordinate().top * it.getScore();
                    newBox.bottom += it.getRelativeCoordinate().bottom * it.getScore();
                    newBox.left += it.getRelativeCoordinate().left * it.getScore();
                    newBox.right += it.getRelativeCoordinate().right * it.getScore();

                    for (int i = 0; i < keyPoints.size(); i++) {
                        keyPoints.get(i).x += it.getRelativeKeyPoints().get(i).x * it.getScore();
                        keyPoints.get(i).y += it.getRelativeKeyPoints().get(i).y * it.getScore();
                    }
                }

                newBox.top /= totalScore;
                newBox.bottom /= totalScore;
                newBox.left /= totalScore;
                newBox.right /= totalScore;

                for (int i = 0; i < keyPoints.size(); i++) {
                    keyPoints.get(i).x /= totalScore;
                    keyPoints.get(i).y /= totalScore;
                }

                // Example: scores 0.9 and 0.6 with lefts 0.10 and 0.20 give a left of (0.09 +
                // 0.12) / 1.5 = 0.14 and a score of 1.5 / 2 = 0.75.
                primary = new Face(totalScore / (float) overlap.size(), newBox, keyPoints);
            }

            outputBoundingBoxes.add(primary);

            // If no face left the list this round, looping again would repeat forever, so the
            // search stops.
            if (countBefore == remainingBoundingBoxes.size()) {
                break;
            }

            scoredBoundingBoxes.clear();
            scoredBoundingBoxes.addAll(remainingBoundingBoxes);
        }

        return outputBoundingBoxes;
    }
}
