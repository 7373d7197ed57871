/*
 * Static helpers used when deleting articles: a French confirmation dialog whose wording depends
 * on how many articles are involved, and image cleanup that deletes an article's image file from
 * disk only when no other article in the given accessory and quincaillerie groups points to the
 * same path. A missing or empty image path skips the cleanup entirely.
 */
package dressing.ui.stock;

import java.io.File;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import param.AccessoireGroup;
import param.Article;
import param.QuincaillerieGroup;

public class ArticleService {

    /**
     * Deletes the article's image file when no other article references it.
     */
    public static void deleteImageIfUnused(Article article, AccessoireGroup accessoiresGroup, QuincaillerieGroup quincaillerieGroup) {
        String imagePath = article.getImage() != null ? article.getImage().getPath() : null;
        if (imagePath == null || imagePath.isEmpty()) {
            return;
        }

        boolean fileUsed = isImageUsedElsewhere(imagePath, article, accessoiresGroup, quincaillerieGroup);
        if (!fileUsed) {
            File imgFile = new File(imagePath);
            if (imgFile.exists()) {
                // A failed delete is only printed to standard error, not thrown, so callers
                // continue even if the file stays on disk.
                boolean deleted = imgFile.delete();
                if (!deleted) {
                    System.err.println("Failed to delete image: " + imagePath);
                }
            }
        }
    }

    public static boolean openDeleteArticlesConfirmDialog(List<Article> articles, String articleNameSinglular, 
    		String articleNamePluriel, Shell shell) {
        int count = articles != null ? articles.size() : 0;
        
        // Zero, one or a null list all use the singular noun; for example, 3 articles with plural
        // "articles" give the title "Supprimer Les 3 articles ?".
        String noun = (count <= 1) ? articleNameSinglular : "Les " + count + " " + articleNamePluriel ;
        String msg = "Voulez-vous vraiment supprimer " + noun + " ?";
        return MessageDialog.openConfirm(shell, "Supprimer " + noun + " ?", msg);
    }

    /**
     * Paths are compared by exact string equality, so two spellings of the same file count as
     * different.
     */
    public static boolean isImageUsedElsewhere(String imagePath, Article current, AccessoireGroup accessoiresGroup, 
    		QuincaillerieGroup quincaillerieGroup) {
        
    	for (Article a : accessoiresGroup.getAccessoires()) {
            // The current article is skipped by reference identity, so a separate copy of it
            // carrying the same path still counts as another user.
            if (a == current) continue;
            if (a.getImage() != null && imagePath.equals(a.getImage().getPath())) {
                return true;
            }
        }
        
        for (Article q : quincaillerieGroup.getQuincailleries()) {
            if (q == current) continue;
            if (q.getImage() != null && imagePath.equals(q.getImage().getPath())) {
                return true;
            }
        }
        
        return false;
    }
}
