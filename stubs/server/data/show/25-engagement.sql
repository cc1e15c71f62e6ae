-- Engagement (ARS, surveys, notes, treasure hunt, leads): the product survey also takes a photo
-- answer (SurveyFragment "photoupload", chosen through the image chooser).

INSERT INTO surveyQuestions (rowid, surveyId, question, answerType, questionIndex, instructionsText) VALUES
	(21, 5, 'A photo of where you would use it', 'photoupload', 3, NULL);
