/*
 * Issue screen that inherits all of its behaviour from ListIssueActivity unchanged.
 */
package com.maven.mavenflip;

import com.maven.mavenflip.util.ListIssueActivity;

public class IssueActivity extends ListIssueActivity {

}
