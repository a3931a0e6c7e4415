/*
 * Holds one comment's author, text, links and counts together with its replies. addReply appends
 * replies in call order to a list that starts empty. getReplies returns that same list, so changes
 * made through it change the comment.
 */
package com.dranotra.pg.YDownload;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class CommentObject {

    String userName = "";
    String commentText;
    String imageLink;
    String time;
    Bitmap userBitmap;
    ArrayList<CommentReply> replies = new ArrayList<>();
    String channelLink;
    /**
     * likes defaults to "0" and userName to empty, while dislikes stays null unless it is set.
     */
    String likes = "0";
    String dislikes;

    public CommentObject(String userName,String commentText,String imageLink, String time, String channelLink ){

        this.userName = userName;
        this.commentText = commentText;
        this.imageLink = imageLink;
        this.time = time;
        this.channelLink = channelLink;
    }

    public void addReply(String name, String text, String imageLink, String channelLink){

            CommentReply reply = new CommentReply(name,text,imageLink,channelLink);
            replies.add(reply);
    }

    public ArrayList<CommentReply> getReplies(){
        return this.replies;
    }

    /**
     * A non-static inner class, so each reply needs an enclosing CommentObject to be created, as
     * addReply provides.
     */
    public class CommentReply {

        String name;
        String text;
        String imageLink;
        Bitmap thumb;
        String channelLink;

        public CommentReply(String name, String text, String imageLink, String channelLink){

            this.name = name;
            this.text = text;
            this.imageLink = imageLink;
            this.channelLink = channelLink;
        }


    }
}
